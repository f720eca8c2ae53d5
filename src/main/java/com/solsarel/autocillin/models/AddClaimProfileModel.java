/*
 * Holds the data of one claim form as a mutable bean: personal and vehicle details, incident
 * facts, workshop choice, file paths of document and vehicle photos, a list of damage entries, and
 * resubmission details. Every member is a plain getter or setter over its own field except the
 * getter for the incomplete-document list, which builds a lower-cased copy on each call. Fields
 * start as empty strings, zero, false, null dates or an empty list, so a fresh instance can be
 * read before anything is set. No method checks values or links one field to another, so callers
 * decide which fields must be filled and in what order.
 */
package com.solsarel.autocillin.models;

import java.util.ArrayList;
import java.util.Date;

/**
 * Nothing here is synchronized, and lists are passed by reference except through the lower-casing
 * getter. An instance shared between threads or screens therefore sees each other's changes
 * directly.
 */
public class AddClaimProfileModel {
    /**
     * The string fields start as "" rather than null, so reads need no null check until a setter
     * stores null. The setters accept any value, null included, and that value replaces the
     * default.
     */
    private String name = "";
    private String handphone1 = "";
    private String handphone2 = "";

    private String driverName = "";
    private String carLicenseNumber = "";
    private String chassisNumber = "";
    private String machineNumber = "";
    private String email = "";
    private String policyNumber = "";
    private String incidentType = "";
    /**
     * The incident date and incident time are kept as two separate Date objects, and the class
     * never merges them. Both stay null until set, so callers reading them must handle null.
     */
    private Date incidentDate = null;
    private Date incidentTime = null;
    /**
     * Region id and vehicle speed start at 0 and accept any int, negatives included. The class
     * gives 0 no special meaning and does no range check.
     */
    private int incidentRegionId = 0;
    private int incidentVehicleSpeed = 0;
    private String incidentDescription = "";
    /**
     * Stays 0 until setWorkshopPlaceId is called, and it is treated like the region id: any int is
     * stored unchecked.
     */
    private int workshopPlaceId = 0;
    /**
     * The workshop date and time are also two separate Date fields, null until their setters run.
     */
    private Date vehicleDateInWorkshop = null;
    private Date vehicleTimeInWorkshop = null;
    private String ktpImageFilepath = "";
    private String simImageFilepath = "";
    private String stnkImageFilepath = "";
    /**
     * The damage list starts empty, not null. getDamages hands out this same list, so adding to
     * the returned list changes the model. setDamages stores the caller's list itself, and that
     * list may be null.
     */
    private ArrayList<AddClaimProfileDamageModel> damages = new ArrayList<>();

    /**
     * The resubmission group holds the flag, ticket number, verification code, reason text and the
     * incomplete-document names. These are independent fields: setting the flag neither clears nor
     * requires the others.
     */
    private boolean resubmitDocumentNotCompleted = false;
    private String ticketNumber = "";
    private String verificationCode = "";
    private String resubmitReasonDescription = "";
    private String resubmitReasonRemarks = "";
    /**
     * The list is stored exactly as given, with mixed case kept; only the getter lowers the case.
     * Because the setter keeps the caller's list, later edits to that list still show in the
     * getter's output. Edits to the getter's result never reach this field.
     */
    private ArrayList<String> resubmitDocumentNotCompletedWhich = new ArrayList<>();

    /**
     * The accessors are isSwipeLayoutOpen and setSwipeLayoutOpen. No other member reads or writes
     * this flag.
     */
    private boolean isSwipeLayoutOpen = false;

    /**
     * The photo path fields use three name endings: FilePath, ImagePath, and Filepath for the
     * document paths above. Each getter and setter repeats its field's exact spelling, so renaming
     * a field means renaming both accessors to match.
     */
    private String odometerImageFilePath = "";
    private String vinImageFilePath = "";
    private String frontImageFilePath = "";
    private String rearImageFilePath = "";
    private String rightImageFilePath = "";
    private String leftImageFilePath = "";
    private String frontRightImageFilePath = "";
    private String frontLeftImageFilePath = "";
    private String rearRightImageFilePath = "";
    private String rearLeftImageFilePath = "";
    private String frontBumperImagePath = "";
    private String rearBumperImagePath = "";
    private String rightFenderImagePath = "";
    private String leftFenderImagePath = "";
    private String rightRearQuarterImagePath = "";
    private String leftRearQuarterImagePath = "";
    private String rightFrontDoorImagePath = "";
    private String leftFrontDoorImagePath = "";
    private String rightRearDoorImagePath = "";
    private String leftRearDoorImagePath = "";
    private String trunkHoodImagePath = "";
    private String hoodImagePath = "";

    // Returns a lower-cased copy of the stored list.
    public ArrayList<String> getResubmitDocumentNotCompletedWhich() {
        // The copy is built fresh on each call, costing one pass and one allocation. An empty
        // stored list yields a new empty list.
        ArrayList<String> lowerCasedWhich = new ArrayList<>();
        // If the setter stored null, this loop throws NullPointerException. A null element fails
        // the same way at toLowerCase. For example, a stored ["KTP", "Stnk"] returns ["ktp",
        // "stnk"] and leaves the stored list unchanged.
        for (String item : this.resubmitDocumentNotCompletedWhich) {
            // toLowerCase() with no argument uses the JVM default locale, so the result can vary
            // by locale. Under a Turkish locale, for example, "ID" becomes "ıd".
            lowerCasedWhich.add(item.toLowerCase());
        }

        return lowerCasedWhich;
    }

    /**
     * The empty constructor relies on the field initialisers above, so every instance starts with
     * the same defaults.
     */
    public AddClaimProfileModel() {

    }

    /**
     * Returns the live list rather than a copy, unlike the lower-casing getter.
     */
    public ArrayList<AddClaimProfileDamageModel> getDamages() {
        return damages;
    }

    public Date getIncidentDate() {
        return incidentDate;
    }

    public String getIncidentDescription() {
        return incidentDescription;
    }

    public int getIncidentRegionId() {
        return incidentRegionId;
    }

    public Date getIncidentTime() {
        return incidentTime;
    }

    public String getIncidentType() {
        return incidentType;
    }

    public String getKtpImageFilepath() {
        return ktpImageFilepath;
    }

    public String getSimImageFilepath() {
        return simImageFilepath;
    }

    public String getStnkImageFilepath() {
        return stnkImageFilepath;
    }

    public String getDriverName() {
        return driverName;
    }

    public String getName() {
        return name;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public String getHandphone1() {
        return handphone1;
    }

    public String getHandphone2() {
        return handphone2;
    }

    public String getRearBumperImagePath() {
        return rearBumperImagePath;
    }

    public String getRearImageFilePath() {
        return rearImageFilePath;
    }

    public String getRearLeftImageFilePath() {
        return rearLeftImageFilePath;
    }

    public String getRearRightImageFilePath() {
        return rearRightImageFilePath;
    }

    public String getOdometerImageFilePath() {
        return odometerImageFilePath;
    }

    public String getFrontBumperImagePath() {
        return frontBumperImagePath;
    }

    public String getFrontImageFilePath() {
        return frontImageFilePath;
    }

    public String getFrontLeftImageFilePath() {
        return frontLeftImageFilePath;
    }

    public String getFrontRightImageFilePath() {
        return frontRightImageFilePath;
    }

    public int getWorkshopPlaceId() {
        return workshopPlaceId;
    }

    public String getChassisNumber() {
        return chassisNumber;
    }

    public String getEmail() {
        return email;
    }

    public int getIncidentVehicleSpeed() {
        return incidentVehicleSpeed;
    }

    public String getMachineNumber() {
        return machineNumber;
    }

    public Date getVehicleDateInWorkshop() { return vehicleDateInWorkshop; }

    public Date getVehicleTimeInWorkshop() { return vehicleTimeInWorkshop; }

    /**
     * java.util.Date is mutable and the setters keep the caller's object without copying. A later
     * setTime on that object therefore changes what the matching getter returns.
     */
    public void setVehicleDateInWorkshop(Date vehicleDateInWorkshop) { this.vehicleDateInWorkshop = vehicleDateInWorkshop; }

    public void setVehicleTimeInWorkshop(Date vehicleTimeInWorkshop) { this.vehicleTimeInWorkshop = vehicleTimeInWorkshop; }

    public void setChassisNumber(String chassisNumber) {
        this.chassisNumber = chassisNumber;
    }

    public void setDamages(ArrayList<AddClaimProfileDamageModel> damages) {
        this.damages = damages;
    }

    public void setDriverName(String driverName) {
        this.driverName = driverName;
    }

    public void setIncidentDate(Date incidentDate) {
        this.incidentDate = incidentDate;
    }

    public void setIncidentDescription(String incidentDescription) {
        this.incidentDescription = incidentDescription;
    }

    public void setIncidentRegionId(int incidentRegionId) {
        this.incidentRegionId = incidentRegionId;
    }

    public void setIncidentTime(Date incidentTime) {
        this.incidentTime = incidentTime;
    }

    public void setIncidentType(String incidentType) {
        this.incidentType = incidentType;
    }

    public void setIncidentVehicleSpeed(int incidentVehicleSpeed) {
        this.incidentVehicleSpeed = incidentVehicleSpeed;
    }

    public void setKtpImageFilepath(String ktpImageFilepath) {
        this.ktpImageFilepath = ktpImageFilepath;
    }

    public void setSimImageFilepath(String simImageFilepath) {
        this.simImageFilepath = simImageFilepath;
    }

    public void setStnkImageFilepath(String stnkImageFilepath) {
        this.stnkImageFilepath = stnkImageFilepath;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    /**
     * Both phone setters take a parameter named handphone, and each writes only its own field.
     */
    public void setHandphone1(String handphone) {
        this.handphone1 = handphone;
    }

    public void setHandphone2(String handphone) {
        this.handphone2 = handphone;
    }

    public void setLeftFrontDoorImagePath(String leftFrontDoorImagePath) {
        this.leftFrontDoorImagePath = leftFrontDoorImagePath;
    }

    public void setLeftImageFilePath(String leftImageFilePath) {
        this.leftImageFilePath = leftImageFilePath;
    }

    public void setLeftRearDoorImagePath(String leftRearDoorImagePath) {
        this.leftRearDoorImagePath = leftRearDoorImagePath;
    }

    public void setLeftRearQuarterImagePath(String leftRearQuarterImagePath) {
        this.leftRearQuarterImagePath = leftRearQuarterImagePath;
    }

    public void setMachineNumber(String machineNumber) {
        this.machineNumber = machineNumber;
    }

    public String getCarLicenseNumber() {
        return carLicenseNumber;
    }

    public void setCarLicenseNumber(String carLicenseNumber) {
        this.carLicenseNumber = carLicenseNumber;
    }

    public void setRearBumperImagePath(String rearBumperImagePath) {
        this.rearBumperImagePath = rearBumperImagePath;
    }

    public void setRearImageFilePath(String rearImageFilePath) {
        this.rearImageFilePath = rearImageFilePath;
    }

    public void setRearLeftImageFilePath(String rearLeftImageFilePath) {
        this.rearLeftImageFilePath = rearLeftImageFilePath;
    }

    public void setRearRightImageFilePath(String rearRightImageFilePath) {
        this.rearRightImageFilePath = rearRightImageFilePath;
    }

    public void setRightFrontDoorImagePath(String rightFrontDoorImagePath) {
        this.rightFrontDoorImagePath = rightFrontDoorImagePath;
    }

    public void setRightImageFilePath(String rightImageFilePath) {
        this.rightImageFilePath = rightImageFilePath;
    }

    public void setRightRearDoorImagePath(String rightRearDoorImagePath) {
        this.rightRearDoorImagePath = rightRearDoorImagePath;
    }

    public void setRightRearQuarterImagePath(String rightRearQuarterImagePath) {
        this.rightRearQuarterImagePath = rightRearQuarterImagePath;
    }

    public void setVinImageFilePath(String vinImageFilePath) {
        this.vinImageFilePath = vinImageFilePath;
    }

    public void setOdometerImageFilePath(String odometerImageFilePath) {
        this.odometerImageFilePath = odometerImageFilePath;
    }

    public void setFrontBumperImagePath(String frontBumperImagePath) {
        this.frontBumperImagePath = frontBumperImagePath;
    }

    public void setFrontImageFilePath(String frontImageFilePath) {
        this.frontImageFilePath = frontImageFilePath;
    }

    public void setFrontLeftImageFilePath(String frontLeftImageFilePath) {
        this.frontLeftImageFilePath = frontLeftImageFilePath;
    }

    public void setFrontRightImageFilePath(String frontRightImageFilePath) {
        this.frontRightImageFilePath = frontRightImageFilePath;
    }

    public void setWorkshopPlaceId(int workshopPlaceId) { this.workshopPlaceId = workshopPlaceId; }

    public String getLeftFrontDoorImagePath() {
        return leftFrontDoorImagePath;
    }

    public String getLeftImageFilePath() {
        return leftImageFilePath;
    }

    public String getLeftRearDoorImagePath() {
        return leftRearDoorImagePath;
    }

    public String getLeftRearQuarterImagePath() {
        return leftRearQuarterImagePath;
    }

    public String getRightFrontDoorImagePath() {
        return rightFrontDoorImagePath;
    }

    public String getRightImageFilePath() {
        return rightImageFilePath;
    }

    public String getRightRearDoorImagePath() {
        return rightRearDoorImagePath;
    }

    public String getRightRearQuarterImagePath() {
        return rightRearQuarterImagePath;
    }

    public String getVinImageFilePath() {
        return vinImageFilePath;
    }

    public boolean isResubmitDocumentNotCompleted() {
        return resubmitDocumentNotCompleted;
    }

    public String getTicketNumber() {
        return ticketNumber;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public String getResubmitReasonDescription() {
        return resubmitReasonDescription;
    }

    public String getResubmitReasonRemarks() {
        return resubmitReasonRemarks;
    }

    /**
     * The flag and the list are set separately. Setting the flag to false leaves the list, ticket
     * number and reason text as they were.
     */
    public void setResubmitDocumentNotCompleted(boolean resubmitDocumentNotCompleted) {
        this.resubmitDocumentNotCompleted = resubmitDocumentNotCompleted;
    }

    public void setResubmitDocumentNotCompletedWhich(ArrayList<String> resubmitDocumentNotCompletedWhich) {
        this.resubmitDocumentNotCompletedWhich = resubmitDocumentNotCompletedWhich;
    }

    public void setTicketNumber(String ticketNumber) {
        this.ticketNumber = ticketNumber;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    public void setResubmitReasonDescription(String resubmitReasonDescription) {
        this.resubmitReasonDescription = resubmitReasonDescription;
    }

    public void setResubmitReasonRemarks(String resubmitReasonRemarks) {
        this.resubmitReasonRemarks = resubmitReasonRemarks;
    }

    public boolean isSwipeLayoutOpen() { return isSwipeLayoutOpen; }

    public void setSwipeLayoutOpen(boolean swipeLayoutOpen) { isSwipeLayoutOpen = swipeLayoutOpen; }

    /**
     * The email is stored as given, with no format check.
     */
    public void setEmail(String email) { this.email = email; }

    public String getTrunkHoodImagePath() { return trunkHoodImagePath; }

    public void setTrunkHoodImagePath(String trunkHoodImagePath) {
        this.trunkHoodImagePath = trunkHoodImagePath;
    }

    /**
     * The fender, trunk and hood paths start empty like the other photo paths. Nothing here
     * requires any of them to be set before the others.
     */
    public String getRightFenderImagePath() { return rightFenderImagePath; }

    public void setRightFenderImagePath(String rightFenderImagePath) {
        this.rightFenderImagePath = rightFenderImagePath;
    }

    public String getLeftFenderImagePath() {
        return leftFenderImagePath;
    }

    public void setLeftFenderImagePath(String leftFenderImagePath) { this.leftFenderImagePath = leftFenderImagePath; }

    public String getHoodImagePath() {
        return hoodImagePath;
    }

    public void setHoodImagePath(String hoodImagePath) {
        this.hoodImagePath = hoodImagePath;
    }
}
