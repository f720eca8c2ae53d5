/*
 * Carries a claim ticket's state: identity and vehicle fields, a status with a sub-status, one
 * timestamp per stage, reason text, document image URLs, damage documents, kind-of-loss entries,
 * and nested email and workshop progress objects. Every member is a plain getter or setter.
 * Nothing derives one field from another or checks that the status and timestamps agree. Being
 * Serializable lets a whole ticket, nested objects included, be written with Java object
 * serialization.
 */
package com.solsarel.autocillin.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

/**
 * No serialVersionUID is declared, so the JVM computes one from the class shape. Adding or
 * removing a field changes that value, and bytes written before the change then fail to read back
 * with InvalidClassException.
 */
public class ClaimTicketModel implements Serializable {
    /**
     * The stage timestamps all start null and stay null until their setters run. Null is the only
     * way this class shows a stage has no time, so readers must check before formatting.
     */
    private Date approvedDateTime;
    private Date canceledDateTime;
    private String carLicenseNumber;
    private String chassisNumber;
    private Date createdDateTime;
    /**
     * Serialization also writes the nested references, so each non-null one must be of a
     * Serializable type or writeObject throws NotSerializableException. The lists are kept by
     * reference and stay null until set.
     */
    private List<DamageDocumentModel> damageDocuments;
    private Date declinedDateTime;
    private Date documentNotCompletedDateTime;
    /**
     * Unlike the claim form's list of names, this is a single String, with no splitting or case
     * handling in this class.
     */
    private String documentNotCompletedWhich;
    private String email;
    private Date finishedDateTime;
    private Date incidentDateTime;
    private String incidentType;
    private String ktpImageUrl;
    private String machineNumber;
    private String name;
    private String number;
    private String policyType;
    private Date processedDateTime;
    private String reasonDescription;
    private String reasonRemarks;
    private Date rejectedDateTime;
    private String sendType;
    private String simImageUrl;
    /**
     * Status and sub-status are free strings; the class keeps no set of allowed values.
     */
    private String status;
    private String stnkImageUrl;
    private String subStatus;
    private Date startRepairDateTime;
    private TicketCamcomEmailModel ticketCamcomEmail;
    private TicketCamcomEmailProgressModel ticketCamcomEmailProgress;
    private List<TicketKindOfLossModel> ticketKindOfLosses;
    private String verificationCode;
    private ClaimTicketWorkshopAuthorizedProgressModel workshopAuthorizedProgress;
    private ClaimTicketWorkshopProgressModel workshopProgress;
    /**
     * The accessors are isMerimenWorkshop and setMerimenWorkshop, and the field defaults to false.
     */
    private boolean isMerimenWorkshop;

    /**
     * The empty constructor leaves every reference null and the flag false.
     */
    public ClaimTicketModel() {

    }

    /**
     * Both list getters return the stored list itself, so changes through the result alter this
     * ticket.
     */
    public List<DamageDocumentModel> getDamageDocuments() {
        return damageDocuments;
    }

    public List<TicketKindOfLossModel> getTicketKindOfLosses() {
        return ticketKindOfLosses;
    }

    public Date getFinishedDateTime() {
        return finishedDateTime;
    }

    public TicketCamcomEmailProgressModel getTicketCamcomEmailProgress() {
        return ticketCamcomEmailProgress;
    }

    public ClaimTicketWorkshopProgressModel getWorkshopProgress() {
        return workshopProgress;
    }

    public ClaimTicketWorkshopAuthorizedProgressModel getWorkshopAuthorizedProgress() {
        return workshopAuthorizedProgress;
    }

    public boolean isMerimenWorkshop() {
        return isMerimenWorkshop;
    }

    public Date getIncidentDateTime() {
        return incidentDateTime;
    }

    public Date getStartRepairDateTime() {
        return startRepairDateTime;
    }

    public String getEmail() {
        return email;
    }

    public String getChassisNumber() {
        return chassisNumber;
    }

    public String getCarLicenseNumber() {
        return carLicenseNumber;
    }

    public String getMachineNumber() {
        return machineNumber;
    }

    public String getKtpImageUrl() {
        return ktpImageUrl;
    }

    public String getSimImageUrl() {
        return simImageUrl;
    }

    public String getStnkImageUrl() {
        return stnkImageUrl;
    }

    public String getIncidentType() {
        return incidentType;
    }

    public String getName() {
        return name;
    }

    public String getNumber() {
        return number;
    }

    public String getStatus() {
        return status;
    }

    public Date getApprovedDateTime() {
        return approvedDateTime;
    }

    public String getDocumentNotCompletedWhich() {
        return documentNotCompletedWhich;
    }

    public void setDocumentNotCompletedWhich(String documentNotCompletedWhich) {
        this.documentNotCompletedWhich = documentNotCompletedWhich;
    }

    public Date getDocumentNotCompletedDateTime() {
        return documentNotCompletedDateTime;
    }

    public Date getDeclinedDateTime() {
        return declinedDateTime;
    }

    public String getReasonDescription() {
        return reasonDescription;
    }

    public String getReasonRemarks() {
        return reasonRemarks;
    }

    public Date getRejectedDateTime() {
        return rejectedDateTime;
    }

    public String getVerificationCode() {
        return verificationCode;
    }

    public Date getCreatedDateTime() {
        return createdDateTime;
    }

    public String getPolicyType() {
        return policyType;
    }

    public String getSubStatus() {
        return subStatus;
    }

    public Date getProcessedDateTime() {
        return processedDateTime;
    }

    public Date getCanceledDateTime() {
        return canceledDateTime;
    }

    public String getSendType() {
        return sendType;
    }

    public void setSimImageUrl(String simImageUrl) {
        this.simImageUrl = simImageUrl;
    }

    public TicketCamcomEmailModel getTicketCamcomEmail() { return ticketCamcomEmail; }

    public void setApprovedDateTime(Date approvedDateTime) {
        this.approvedDateTime = approvedDateTime;
    }

    public void setCanceledDateTime(Date canceledDateTime) {
        this.canceledDateTime = canceledDateTime;
    }

    public void setCarLicenseNumber(String carLicenseNumber) {
        this.carLicenseNumber = carLicenseNumber;
    }

    public void setChassisNumber(String chassisNumber) {
        this.chassisNumber = chassisNumber;
    }

    public void setCreatedDateTime(Date createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public void setDamageDocuments(List<DamageDocumentModel> damageDocuments) {
        this.damageDocuments = damageDocuments;
    }

    public void setDeclinedDateTime(Date declinedDateTime) {
        this.declinedDateTime = declinedDateTime;
    }

    public void setDocumentNotCompletedDateTime(Date documentNotCompletedDateTime) {
        this.documentNotCompletedDateTime = documentNotCompletedDateTime;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setFinishedDateTime(Date finishedDateTime) {
        this.finishedDateTime = finishedDateTime;
    }

    public void setIncidentDateTime(Date incidentDateTime) {
        this.incidentDateTime = incidentDateTime;
    }

    public void setIncidentType(String incidentType) {
        this.incidentType = incidentType;
    }

    public void setKtpImageUrl(String ktpImageUrl) {
        this.ktpImageUrl = ktpImageUrl;
    }

    public void setMachineNumber(String machineNumber) {
        this.machineNumber = machineNumber;
    }

    public void setMerimenWorkshop(boolean merimenWorkshop) {
        isMerimenWorkshop = merimenWorkshop;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setPolicyType(String policyType) {
        this.policyType = policyType;
    }

    public void setProcessedDateTime(Date processedDateTime) {
        this.processedDateTime = processedDateTime;
    }

    public void setReasonDescription(String reasonDescription) {
        this.reasonDescription = reasonDescription;
    }

    public void setReasonRemarks(String reasonRemarks) {
        this.reasonRemarks = reasonRemarks;
    }

    public void setRejectedDateTime(Date rejectedDateTime) {
        this.rejectedDateTime = rejectedDateTime;
    }

    public void setSendType(String sendType) {
        this.sendType = sendType;
    }

    public void setStartRepairDateTime(Date startRepairDateTime) {
        this.startRepairDateTime = startRepairDateTime;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStnkImageUrl(String stnkImageUrl) {
        this.stnkImageUrl = stnkImageUrl;
    }

    public void setSubStatus(String subStatus) {
        this.subStatus = subStatus;
    }

    public void setTicketCamcomEmail(TicketCamcomEmailModel ticketCamcomEmail) {
        this.ticketCamcomEmail = ticketCamcomEmail;
    }

    public void setTicketCamcomEmailProgress(TicketCamcomEmailProgressModel ticketCamcomEmailProgress) {
        this.ticketCamcomEmailProgress = ticketCamcomEmailProgress;
    }

    public void setTicketKindOfLosses(List<TicketKindOfLossModel> ticketKindOfLosses) {
        this.ticketKindOfLosses = ticketKindOfLosses;
    }

    public void setVerificationCode(String verificationCode) {
        this.verificationCode = verificationCode;
    }

    /**
     * This overload is chosen by the argument's static type. It fills workshopAuthorizedProgress,
     * which is read back through getWorkshopAuthorizedProgress, not getWorkshopProgress. A bare
     * null argument matches both overloads and does not compile; cast it to pick one.
     */
    public void setWorkshopProgress(ClaimTicketWorkshopAuthorizedProgressModel workshopAuthorizedProgress) {
        this.workshopAuthorizedProgress = workshopAuthorizedProgress;
    }

    /**
     * This overload fills workshopProgress only. Neither overload clears the other progress field.
     */
    public void setWorkshopProgress(ClaimTicketWorkshopProgressModel workshopProgress) {
        this.workshopProgress = workshopProgress;
    }
}
