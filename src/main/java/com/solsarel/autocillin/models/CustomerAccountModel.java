/*
 * Holds one customer account's profile: contact details, vehicle identifiers, a policy number, a
 * numeric id, two type strings, and image URLs for the avatar and documents. Each member is a
 * plain getter or setter. There is no explicit constructor, so the default one leaves id at 0 and
 * every string null until set.
 */
package com.solsarel.autocillin.models;

/**
 * Unlike the claim ticket model, this class is not Serializable, so it cannot be written with Java
 * object serialization.
 */
public class CustomerAccountModel {
    private String avatarImageUrl;
    private String carLicenseNumber;
    private String chassisNumber;
    /**
     * customerType and type are separate fields with separate accessors; setting one does not
     * change the other.
     */
    private String customerType;
    private String email;
    private String handphone1;
    private String handphone2;
    /**
     * The id defaults to 0 and accepts any int. The class gives 0 no special meaning.
     */
    private int id;
    private String ktpImageUrl;
    private String machineNumber;
    private String name;
    private String policyNumber;
    private String simImageUrl;
    private String stnkImageUrl;
    private String type;

    public String getAvatarImageUrl() { return avatarImageUrl; }

    public String getCarLicenseNumber() {
        return carLicenseNumber;
    }

    public String getChassisNumber() { return chassisNumber; }

    public String getCustomerType() {
        return customerType;
    }

    public String getEmail() {
        return email;
    }

    public String getHandphone1() {
        return handphone1;
    }

    public String getHandphone2() {
        return handphone2;
    }

    public int getId() {
        return id;
    }

    public String getKtpImageUrl() {
        return ktpImageUrl;
    }

    public String getMachineNumber() {
        return machineNumber;
    }

    public String getName() {
        return name;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public String getSimImageUrl() { return simImageUrl; }

    public String getStnkImageUrl() {
        return stnkImageUrl;
    }

    public String getType() { return type; }

    /**
     * Setters store whatever string they get, null or empty included, with no URL or format check.
     */
    public void setAvatarImageUrl(String avatarImageUrl) { this.avatarImageUrl = avatarImageUrl; }

    public void setCarLicenseNumber(String carLicenseNumber) {
        this.carLicenseNumber = carLicenseNumber;
    }

    public void setChassisNumber(String chassisNumber) { this.chassisNumber = chassisNumber; }

    public void setCustomerType(String customerType) {
        this.customerType = customerType;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setHandphone1(String handphone1) {
        this.handphone1 = handphone1;
    }

    public void setHandphone2(String handphone2) {
        this.handphone2 = handphone2;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setKtpImageUrl(String ktpImageUrl) {
        this.ktpImageUrl = ktpImageUrl;
    }

    public void setMachineNumber(String machineNumber) {
        this.machineNumber = machineNumber;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public void setSimImageUrl(String simImageUrl) { this.simImageUrl = simImageUrl; }

    public void setStnkImageUrl(String stnkImageUrl) {
        this.stnkImageUrl = stnkImageUrl;
    }

    public void setType(String type) { this.type = type; }
}
