package com.solsarel.autocillin.models;

/**
 * A region (city or regency) of a province; also the region list of the places screens.
 */
public class RegionModel {
    private int id;
    private String name;
    private int provinceId;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getProvinceId() {
        return provinceId;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }
}
