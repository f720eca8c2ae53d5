/*
 * Describes one step of a claim ticket as a title, a remark and a set of boolean status flags. The
 * shorter constructors all delegate to the seven-argument one and pass false for every flag they
 * do not take. number is never set by any constructor, so it stays null until setNumber is called.
 */
package com.solsarel.autocillin.models;

public class ClaimTicketStep {
    private String number;
    private String title;
    private String remark;
    private boolean isCompleted;
    private boolean isDeclined;
    private boolean isUpdateDocument;
    private boolean isSurveyLinkSent;
    private boolean isSurveyCompleted;

    /**
     * Only the completed flag is given; declined, update-document and both survey flags are false.
     */
    public ClaimTicketStep(String title, String remark, boolean isCompleted) {
        this(title, remark, isCompleted, false, false, false, false);
    }

    /**
     * The fourth argument is the update-document flag, not declined, which stays false.
     */
    public ClaimTicketStep(String title, String remark, boolean isCompleted, boolean isUpdateDocument) {
        this(title, remark, isCompleted, false, isUpdateDocument, false, false);
    }

    /**
     * Full constructor that every other constructor ends in; it assigns all fields except number.
     */
    public ClaimTicketStep(String title, String remark, boolean isCompleted, boolean isDeclined, boolean isUpdateDocument, boolean isSurveyLinkSent, boolean isSurveyCompleted) {
        this.title = title;
        this.remark = remark;
        this.isCompleted = isCompleted;
        this.isDeclined = isDeclined;
        this.isUpdateDocument = isUpdateDocument;
        this.isSurveyLinkSent = isSurveyLinkSent;
        this.isSurveyCompleted = isSurveyCompleted;
    }

    /**
     * Has the same leading types as the four-argument form plus one more boolean. Here the fourth
     * and fifth arguments are the survey link sent and survey completed flags, while declined and
     * update-document stay false.
     */
    public ClaimTicketStep(String title, String remark, boolean isCompleted, boolean isSurveyLinkSent, boolean isSurveyCompleted) {
        this(title, remark, isCompleted, false, false, isSurveyLinkSent, isSurveyCompleted);
    }

    public String getNumber() {
        return number;
    }

    public String getRemark() {
        return remark;
    }

    public String getTitle() {
        return title;
    }

    public boolean isCompleted() {
        return isCompleted;
    }

    public boolean isDeclined() {
        return isDeclined;
    }

    public boolean isSurveyCompleted() {
        return isSurveyCompleted;
    }

    public boolean isSurveyLinkSent() {
        return isSurveyLinkSent;
    }

    public boolean isUpdateDocument() {
        return isUpdateDocument;
    }

    public void setCompleted(boolean completed) {
        isCompleted = completed;
    }

    public void setDeclined(boolean declined) {
        isDeclined = declined;
    }

    /**
     * The survey flag setters are named setIs…, unlike setCompleted and setDeclined, so bean-style
     * lookups by property name will not pair them with their getters the same way.
     */
    public void setIsSurveyCompleted(boolean completed) {
        isSurveyCompleted = completed;
    }

    public void setIsSurveyLinkSent(boolean sent) {
        isSurveyLinkSent = sent;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUpdateDocument(boolean updateDocument) {
        isUpdateDocument = updateDocument;
    }
}
