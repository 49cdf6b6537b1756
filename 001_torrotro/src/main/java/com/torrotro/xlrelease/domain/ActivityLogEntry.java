package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * One line of a release's activity log.
 */
public class ActivityLogEntry extends BaseConfigurationItem {

    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }
}
