/*
 * Holds a condensed view of a claim's workshop progress: workshop name, repair status text, repair
 * percentage and the in-workshop, estimated and actual finish dates, plus a display flag. It is
 * Serializable and keeps every value exactly as set.
 */
package com.solsarel.autocillin.models;

import java.io.Serializable;
import java.util.Date;

public class ClaimTicketWorkshopProgressModel implements Serializable {
    /**
     * Defaults to false, so an instance that is never given setDisplay(true) reports isDisplay()
     * as false.
     */
    private boolean display;
    private Date actualFinishDate;
    private Date finishEstimationDate;
    /**
     * Defaults to 0 and is not range-checked. repairStatus is a separate String, and nothing keeps
     * it in step with this number.
     */
    private int repairPercentage;
    private String repairStatus;
    private Date vehicleInWorkshopDate;
    private String workshopName;

    public Date getActualFinishDate() {
        return actualFinishDate;
    }

    public Date getFinishEstimationDate() {
        return finishEstimationDate;
    }

    public int getRepairPercentage() {
        return repairPercentage;
    }

    public String getRepairStatus() {
        return repairStatus;
    }

    public Date getVehicleInWorkshopDate() {
        return vehicleInWorkshopDate;
    }

    public String getWorkshopName() {
        return workshopName;
    }

    public boolean isDisplay() {
        return display;
    }

    public void setActualFinishDate(Date actualFinishDate) {
        this.actualFinishDate = actualFinishDate;
    }

    public void setDisplay(boolean display) {
        this.display = display;
    }

    public void setFinishEstimationDate(Date finishEstimationDate) {
        this.finishEstimationDate = finishEstimationDate;
    }

    public void setRepairPercentage(int repairPercentage) {
        this.repairPercentage = repairPercentage;
    }

    public void setRepairStatus(String repairStatus) {
        this.repairStatus = repairStatus;
    }

    public void setVehicleInWorkshopDate(Date vehicleInWorkshopDate) {
        this.vehicleInWorkshopDate = vehicleInWorkshopDate;
    }

    public void setWorkshopName(String workshopName) {
        this.workshopName = workshopName;
    }
}
