/*
 * Holder of a partner workshop with getters only: ids, name, address parts and tags. Nothing here
 * assigns the fields or splits tags, so readers must split the comma list themselves.
 */
package com.solsarel.autocillin.models;

/**
 * A partner workshop. tags is a comma list of anchor, appointed, sameDayRepair, pickUp, recommended.
 */
public class WorkshopModel {
    private int id;
    /**
     * The numeric id of the workshop's region; regionName holds the name to display.
     */
    private int regionId;
    private String name;
    private String address;
    private String regionName;
    private String provinceName;
    private String tags;

    public int getId() {
        return id;
    }

    public int getRegionId() {
        return regionId;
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
}
