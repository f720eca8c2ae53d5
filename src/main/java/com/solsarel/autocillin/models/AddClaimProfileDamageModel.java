package com.solsarel.autocillin.models;

/**
 * One damage photo of a claim profile and what the reporter wrote about it. Both start empty.
 */
public class AddClaimProfileDamageModel {
    private String imageFilepath = "";
    private String description = "";

    public String getImageFilepath() {
        return imageFilepath;
    }

    public String getDescription() {
        return description;
    }

    public void setImageFilepath(String imageFilepath) {
        this.imageFilepath = imageFilepath;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
