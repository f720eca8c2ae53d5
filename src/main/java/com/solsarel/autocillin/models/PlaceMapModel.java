/*
 * Holds the user's position and the places for the map row. places starts as an empty list, so
 * getPlaces returns null only after setPlaces(null).
 */
package com.solsarel.autocillin.models;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

/**
 * The nearby map row: where the user is and the places around.
 */
public class PlaceMapModel {
    /**
     * Null until setCurrentCoordinate is called.
     */
    private LatLng currentCoordinate;
    private ArrayList<PlaceModel> places = new ArrayList<>();

    public LatLng getCurrentCoordinate() {
        return currentCoordinate;
    }

    public ArrayList<PlaceModel> getPlaces() {
        return places;
    }

    public void setCurrentCoordinate(LatLng currentCoordinate) {
        this.currentCoordinate = currentCoordinate;
    }

    public void setPlaces(ArrayList<PlaceModel> places) {
        this.places = places;
    }
}
