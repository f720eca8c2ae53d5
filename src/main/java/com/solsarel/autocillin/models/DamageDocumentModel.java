package com.solsarel.autocillin.models;

import java.io.Serializable;

/**
 * A damage photo already stored with a ticket.
 */
public class DamageDocumentModel implements Serializable {
    private String description;
    private String imageUrl;

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }
}
