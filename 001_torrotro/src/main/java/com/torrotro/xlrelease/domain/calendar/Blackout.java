/*
 * Describes a labelled time window given by a start and an end date; isIn tells whether a moment
 * falls inside it.
 */
package com.torrotro.xlrelease.domain.calendar;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.util.Date;

/**
 * A period in which tasks that delay during blackouts do not start.
 */
public class Blackout extends BaseConfigurationItem {

    private String label;
    private Date startDate;
    private Date endDate;

    /**
     * The range is half-open: a date equal to startDate is inside, and one equal to endDate is
     * outside, so blackouts placed back to back never both contain their shared boundary. The date
     * and both bounds must be non-null.
     */
    public boolean isIn(Date date) {
        return !date.before(startDate) && date.before(endDate);
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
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
}
