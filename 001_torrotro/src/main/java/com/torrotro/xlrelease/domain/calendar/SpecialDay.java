/*
 * Holds a labelled, coloured calendar day as a configuration item, with plain getters and setters
 * and no logic of its own.
 */
package com.torrotro.xlrelease.domain.calendar;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/**
 * A day marked in the calendar, such as a holiday.
 */
public class SpecialDay extends BaseConfigurationItem {

    private String label;
    private String color;
    /**
     * A Date, so it also carries a time of day; nothing here trims it.
     */
    private Date date;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
