package com.solsarel.autocillin.models;

import java.io.Serializable;
import java.util.Date;

/**
 * When the customer completed the e-mailed survey; null until then.
 */
public class TicketCamcomEmailProgressModel implements Serializable {
    private Date completedDate;

    public Date getCompletedDate() {
        return completedDate;
    }
}
