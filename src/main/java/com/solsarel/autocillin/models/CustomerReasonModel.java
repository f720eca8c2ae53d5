package com.solsarel.autocillin.models;

/**
 * A reason a customer may give, e.g. for cancelling a claim (type "cancel"). The spinner shows
 * its name.
 */
public class CustomerReasonModel {
    private int id;
    private String type;
    private String name;
    private String description;

    public CustomerReasonModel(int id, String type, String name, String description) {
        this.id = id;
        this.type = type;
        this.name = name;
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return name;
    }
}
