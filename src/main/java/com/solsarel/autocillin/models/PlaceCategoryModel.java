package com.solsarel.autocillin.models;

/**
 * A kind of place (garage, hospital, ...) with its icon.
 */
public class PlaceCategoryModel {
    private int id;
    private String name;
    private String imageUrl;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
