/*
 * Holds one named gate condition and whether it has been ticked.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * A condition of a gate, checked by hand.
 */
public class GateCondition extends BaseConfigurationItem {

    private String title;
    /**
     * Starts false; GateTask.resetToPlanned sets it back to false.
     */
    private boolean checked;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
