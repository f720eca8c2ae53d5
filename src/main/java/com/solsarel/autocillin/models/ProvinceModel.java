package com.solsarel.autocillin.models;

/**
 * A province of the incident-location picker.
 */
public class ProvinceModel {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
