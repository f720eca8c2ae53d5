/*
 * Carries one insurance policy's identifiers, vehicle details, coverage text and validity dates.
 * Each setter stores its argument as given and each getter returns it.
 */
package com.solsarel.autocillin.models;

import java.util.Date;

public class PolicyModel {
    private String policyNumber;
    /**
     * startDate and endDate are set independently; nothing checks that the start comes before the
     * end or that either one is non-null.
     */
    private Date startDate;
    private Date endDate;
    private String licensePlateNumber;
    private String vehicleType;
    private String mainCoverage;
    private String additionalCoverage;
    private String chassisNumber;
    private String machineNumber;
    /**
     * Unlike the two Date fields, lastUpdate is a String, so any parsing or formatting of it is
     * left to callers.
     */
    private String lastUpdate;

    public String getAdditionalCoverage() {
        return additionalCoverage;
    }

    public String getChassisNumber() {
        return chassisNumber;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getLicensePlateNumber() {
        return licensePlateNumber;
    }

    public String getMachineNumber() {
        return machineNumber;
    }

    public String getMainCoverage() {
        return mainCoverage;
    }

    public String getPolicyNumber() {
        return policyNumber;
    }

    public Date getStartDate() {
        return startDate;
    }

    public String getVehicleType() {
        return vehicleType;
    }

    public void setAdditionalCoverage(String additionalCoverage) {
        this.additionalCoverage = additionalCoverage;
    }

    public void setChassisNumber(String chassisNumber) {
        this.chassisNumber = chassisNumber;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setLicensePlateNumber(String licensePlateNumber) {
        this.licensePlateNumber = licensePlateNumber;
    }

    public void setMachineNumber(String machineNumber) {
        this.machineNumber = machineNumber;
    }

    public void setMainCoverage(String mainCoverage) {
        this.mainCoverage = mainCoverage;
    }

    public void setPolicyNumber(String policyNumber) {
        this.policyNumber = policyNumber;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setVehicleType(String vehicleType) {
        this.vehicleType = vehicleType;
    }
}
