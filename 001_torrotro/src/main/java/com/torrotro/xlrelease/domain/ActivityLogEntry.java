/*
 * Records one activity-log event: who acted, the kind of activity, a message and when it happened.
 * All four fields are plain values set and read through accessors.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/**
 * One line of a release's activity log.
 */
public class ActivityLogEntry extends BaseConfigurationItem {

    private String username;
    private String activityType;
    private String message;
    /**
     * The Date is stored and returned as the same object, so changing it after setEventTime
     * changes the entry.
     */
    private Date eventTime;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getActivityType() {
        return activityType;
    }

    public void setActivityType(String activityType) {
        this.activityType = activityType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Date getEventTime() {
        return eventTime;
    }

    public void setEventTime(Date eventTime) {
        this.eventTime = eventTime;
    }
}
