package com.solsarel.autocillin.models;

/**
 * One page of the photo instructions: an example picture with its title and description.
 */
public class InstructionImageData {
    private final int imageResId;
    private final String title;
    private final String description;

    public InstructionImageData(int imageResId, String title, String description) {
        this.imageResId = imageResId;
        this.title = title;
        this.description = description;
    }

    public int getImageResId() {
        return imageResId;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
