/*
 * Holder of an inbox message's id, title and creation time, with getters only; no code here
 * assigns the fields.
 */
package com.solsarel.autocillin.models;

import java.util.Date;

/**
 * A message of the signed-in account's inbox.
 */
public class InboxMessageModel {
    private int id;
    private String title;
    private Date createdDateTime;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public Date getCreatedDateTime() {
        return createdDateTime;
    }
}
