package com.solsarel.autocillin.models;

import java.io.Serializable;
import java.util.Date;

/**
 * The survey link that was e-mailed for a ticket, and when it expires.
 */
public class TicketCamcomEmailModel implements Serializable {
    private String email;
    private String url;
    private Date expiredDate;

    public String getEmail() {
        return email;
    }

    public String getUrl() {
        return url;
    }

    public Date getExpiredDate() {
        return expiredDate;
    }
}
