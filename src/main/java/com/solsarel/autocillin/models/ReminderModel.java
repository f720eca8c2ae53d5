package com.solsarel.autocillin.models;

import java.util.Date;

/**
 * An expiry reminder (type e.g. "SIM" or "STNK"); uniqueId tells its alarm apart from the others.
 */
public class ReminderModel {
    private int uniqueId;
    private String type;
    private Date expiredDate;

    public int getUniqueId() {
        return uniqueId;
    }

    public String getType() {
        return type;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }
}
