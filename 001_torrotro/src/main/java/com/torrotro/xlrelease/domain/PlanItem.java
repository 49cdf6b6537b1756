/*
 * Holds the fields that releases, phases and tasks share. start and end are the actual dates,
 * which Phase.resetToPlanned clears, while scheduled start, due date and planned duration form the
 * plan. updateDates sets the three plan fields together and checks their order.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;
import com.torrotro.xlrelease.domain.status.FlagStatus;

import java.util.Date;

/**
 * What releases, phases and tasks have in common: a title, a plan in time and a flag.
 */
public abstract class PlanItem extends BaseConfigurationItem {

    private String title;
    private String description;
    /**
     * The actual start, as opposed to scheduledStartDate; both are stored as the given Date
     * objects.
     */
    private Date startDate;
    private Date endDate;
    private Date scheduledStartDate;
    private Date dueDate;
    private Integer plannedDuration;
    /**
     * Every new item starts with its flag set to OK.
     */
    private FlagStatus flagStatus = FlagStatus.OK;
    private String flagComment;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    /**
     * These single setters do no checking; only updateDates refuses a due date before the
     * scheduled start.
     */
    public void setScheduledStartDate(Date scheduledStartDate) {
        this.scheduledStartDate = scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public void setDueDate(Date dueDate) {
        this.dueDate = dueDate;
    }

    /**
     * In seconds; stands for the due date while the item has no start.
     */
    public Integer getPlannedDuration() {
        return plannedDuration;
    }

    public void setPlannedDuration(Integer plannedDuration) {
        this.plannedDuration = plannedDuration;
    }

    /**
     * Sets the plan of the item. A due date before the scheduled start date is refused.
     */
    public void updateDates(Date scheduledStartDate, Date dueDate, Integer plannedDuration) {
        // The check needs both dates, so a null on either side passes. Date.before is strict: with
        // a scheduled start of 10:00, a due date of 09:00 throws and 10:00 passes.
        if (scheduledStartDate != null && dueDate != null && dueDate.before(scheduledStartDate)) {
            // Throwing before any assignment leaves all three plan fields unchanged. A null title
            // shows as 'null' in the message.
            throw new IllegalArgumentException(String.format("The due date of '%s' can't be before its scheduled start date", title));
        }
        this.scheduledStartDate = scheduledStartDate;
        this.dueDate = dueDate;
        // The duration is stored as given, with no check against the dates, and may be null.
        this.plannedDuration = plannedDuration;
    }

    public FlagStatus getFlagStatus() {
        return flagStatus;
    }

    public void setFlagStatus(FlagStatus flagStatus) {
        this.flagStatus = flagStatus;
    }

    public String getFlagComment() {
        return flagComment;
    }

    public void setFlagComment(String flagComment) {
        this.flagComment = flagComment;
    }
}
