package com.solsarel.autocillin.models;

import java.util.Date;

/**
 * An expiry reminder (type e.g. "SIM" or "STNK"); uniqueId tells its alarm apart from the others.
 * The alarm fires at remind, a date and time before the expiry.
 */
public class ReminderModel {
    private int uniqueId;
    private String type;
    private Date expiredDate;
    private Date remind;
    private String note;

    public int getUniqueId() {
        return uniqueId;
    }

    public String getType() {
        return type;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }

    public Date getRemind() {
        return remind;
    }

    public String getNote() {
        return note;
    }

    public void setUniqueId(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setExpiredDate(Date expiredDate) {
        this.expiredDate = expiredDate;
    }

    public void setRemind(Date remind) {
        this.remind = remind;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
