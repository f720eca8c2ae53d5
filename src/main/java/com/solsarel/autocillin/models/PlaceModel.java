/*
 * Holder of one place with getters only: id, name, address parts, tags, phone, coordinates and
 * distance. No code here assigns the fields, so an unset number reads as 0.
 */
package com.solsarel.autocillin.models;

/**
 * A place of a category. distanceInKm is only set in nearby answers; tags is a comma list like WorkshopModel's.
 */
public class PlaceModel {
    private int id;
    private String name;
    private String address;
    private String regionName;
    private String provinceName;
    private String tags;
    private String phoneNumber;
    /**
     * Degrees as primitive doubles, so a missing value reads as 0.0, not null.
     */
    private double latitude;
    private double longitude;
    /**
     * A primitive defaulting to 0.0, so a place without a distance reads as 0 km and cannot be
     * told apart from a missing value.
     */
    private double distanceInKm;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAddress() {
        return address;
    }

    public String getRegionName() {
        return regionName;
    }

    public String getProvinceName() {
        return provinceName;
    }

    public String getTags() {
        return tags;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getDistanceInKm() {
        return distanceInKm;
    }
}
