/*
 * Records where a car was left: latitude and longitude, an image path, an indoor flag with floor
 * and area indexes, and a save timestamp. All values are primitives or a String with no
 * validation, so unset fields read as 0, 0.0, false or null.
 */
package com.solsarel.autocillin.models;

public class FindMyCarModel {
    private double latitude;
    private double longitude;
    private String imagePath;
    /**
     * When indoor is false, floorIndex and the two area indexes are still stored and returned;
     * nothing here clears or ignores them.
     */
    private boolean indoor;
    private int floorIndex;
    /**
     * These indexes are plain ints with no bounds check, so any lookup a caller makes with them
     * must check its own range.
     */
    private int areaAlphabetIndex;
    private int areaNumberIndex;
    /**
     * long that defaults to 0; its unit and epoch are not fixed by this class.
     */
    private long saveTimestamp;

    public int getAreaAlphabetIndex() {
        return areaAlphabetIndex;
    }

    public int getAreaNumberIndex() {
        return areaNumberIndex;
    }

    public int getFloorIndex() {
        return floorIndex;
    }

    public String getImagePath() {
        return imagePath;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getSaveTimestamp() {
        return saveTimestamp;
    }

    public boolean isIndoor() {
        return indoor;
    }

    public void setAreaAlphabetIndex(int areaAlphabetIndex) {
        this.areaAlphabetIndex = areaAlphabetIndex;
    }

    public void setAreaNumberIndex(int areaNumberIndex) {
        this.areaNumberIndex = areaNumberIndex;
    }

    public void setFloorIndex(int floorIndex) {
        this.floorIndex = floorIndex;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public void setIndoor(boolean indoor) {
        this.indoor = indoor;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setSaveTimestamp(long saveTimestamp) {
        this.saveTimestamp = saveTimestamp;
    }
}
