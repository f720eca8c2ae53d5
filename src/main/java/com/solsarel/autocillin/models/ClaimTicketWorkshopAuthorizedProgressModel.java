/*
 * Carries a claim ticket's authorized workshop progress: unit-in, estimated and actual finish,
 * spare part and pickup dates, a repair percentage, and a list of timestamped work-in-progress
 * entries. Both the outer class and its nested item class implement Serializable, so the whole
 * object, including its list, can go through Java serialization. Every field is set and read
 * directly with no checks or defensive copies.
 */
package com.solsarel.autocillin.models;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class ClaimTicketWorkshopAuthorizedProgressModel implements Serializable {
    private Date actualFinishDateTime;
    private Date finishEstimationDate;
    private Date finishEstimationRevisionDate;
    private Date pickupDateTime;
    private String pickupRemarks;
    /**
     * Plain int that defaults to 0; the setter accepts any value, so no 0–100 range is enforced
     * here.
     */
    private int repairPercentage;
    private Date sparepartEstimationDate;
    private Date unitInDateTime;
    private String unitInRemarks;
    /**
     * Holds whatever List the setter receives; serializing this object also serializes the list
     * and its elements, which works only if that list implementation is itself Serializable.
     */
    private List<WorkInProgressItem> workInProgress;
    private String workshopName;

    /**
     * Must implement Serializable because instances sit inside workInProgress; a non-serializable
     * element would make serializing the outer model throw NotSerializableException.
     */
    public static class WorkInProgressItem implements Serializable {
        private Date dateTime;
        private String process;
        /**
         * process and remark are free text; dateTime may be null, since nothing requires it.
         */
        private String remark;

        public Date getDateTime() {
            return dateTime;
        }

        public String getProcess() {
            return process;
        }

        public String getRemark() {
            return remark;
        }

        public void setDateTime(Date dateTime) {
            this.dateTime = dateTime;
        }

        public void setProcess(String process) {
            this.process = process;
        }

        public void setRemark(String remark) {
            this.remark = remark;
        }
    }

    public Date getActualFinishDateTime() {
        return actualFinishDateTime;
    }

    public Date getFinishEstimationDate() {
        return finishEstimationDate;
    }

    public Date getFinishEstimationRevisionDate() {
        return finishEstimationRevisionDate;
    }

    public Date getPickupDateTime() {
        return pickupDateTime;
    }

    public String getPickupRemarks() {
        return pickupRemarks;
    }

    public int getRepairPercentage() {
        return repairPercentage;
    }

    public Date getSparepartEstimationDate() {
        return sparepartEstimationDate;
    }

    public Date getUnitInDateTime() {
        return unitInDateTime;
    }

    public String getUnitInRemarks() {
        return unitInRemarks;
    }

    public List<WorkInProgressItem> getWorkInProgress() {
        return workInProgress;
    }

    public String getWorkshopName() {
        return workshopName;
    }

    public void setActualFinishDateTime(Date actualFinishDateTime) {
        this.actualFinishDateTime = actualFinishDateTime;
    }

    public void setFinishEstimationDate(Date finishEstimationDate) {
        this.finishEstimationDate = finishEstimationDate;
    }

    public void setFinishEstimationRevisionDate(Date finishEstimationRevisionDate) {
        this.finishEstimationRevisionDate = finishEstimationRevisionDate;
    }

    public void setPickupDateTime(Date pickupDateTime) {
        this.pickupDateTime = pickupDateTime;
    }

    public void setPickupRemarks(String pickupRemarks) {
        this.pickupRemarks = pickupRemarks;
    }

    public void setRepairPercentage(int repairPercentage) {
        this.repairPercentage = repairPercentage;
    }

    public void setSparepartEstimationDate(Date sparepartEstimationDate) {
        this.sparepartEstimationDate = sparepartEstimationDate;
    }

    public void setUnitInDateTime(Date unitInDateTime) {
        this.unitInDateTime = unitInDateTime;
    }

    public void setUnitInRemarks(String unitInRemarks) {
        this.unitInRemarks = unitInRemarks;
    }

    /**
     * Stores the caller's list reference, so later changes the caller makes to that list are seen
     * through getWorkInProgress.
     */
    public void setWorkInProgress(List<WorkInProgressItem> workInProgress) {
        this.workInProgress = workInProgress;
    }

    public void setWorkshopName(String workshopName) {
        this.workshopName = workshopName;
    }
}
