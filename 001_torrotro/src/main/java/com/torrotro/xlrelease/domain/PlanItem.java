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
    private Date startDate;
    private Date endDate;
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
