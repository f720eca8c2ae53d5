package com.solsarel.autocillin.models;

/**
 * A contact of the care screen: type "phone" dials phoneNumber, any other type e-mails email.
 */
public class EmergencyContactModel {
    private String title;
    private String type;
    private String displayPhoneNumber;
    private String phoneNumber;
    private String email;

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getDisplayPhoneNumber() {
        return displayPhoneNumber;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getEmail() {
        return email;
    }
}
