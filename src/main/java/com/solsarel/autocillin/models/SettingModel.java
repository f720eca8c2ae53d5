/*
 * Holds four text settings, namely about, privacy policy, terms and conditions and user guide, as
 * independent Strings. Each one stays null until its setter is called.
 */
package com.solsarel.autocillin.models;

public class SettingModel {
    private String about;
    private String privacyPolicy;
    private String termsAndConditions;
    private String userGuide;

    public String getAbout() {
        return about;
    }

    public String getPrivacyPolicy() {
        return privacyPolicy;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public String getUserGuide() {
        return userGuide;
    }

    public void setAbout(String about) {
        this.about = about;
    }

    public void setPrivacyPolicy(String privacyPolicy) {
        this.privacyPolicy = privacyPolicy;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public void setUserGuide(String userGuide) {
        this.userGuide = userGuide;
    }
}
