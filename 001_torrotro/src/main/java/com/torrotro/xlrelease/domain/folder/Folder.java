package com.torrotro.xlrelease.domain.folder;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A folder of templates, releases and folders, under "Applications".
 */
public class Folder extends BaseConfigurationItem {

    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
