package com.solsarel.autocillin.models;

import java.io.Serializable;

/**
 * One line of a ticket's SPK: a repair item and how many.
 */
public class TicketKindOfLossModel implements Serializable {
    private String description;
    private int quantity;

    public String getDescription() {
        return description;
    }

    public int getQuantity() {
        return quantity;
    }
}
