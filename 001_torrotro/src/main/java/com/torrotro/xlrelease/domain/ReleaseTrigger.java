package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

import java.io.IOException;

/**
 * Starts releases when its script says so; the types that extend it are defined in synthetic.xml.
 * Its "variables" properties become the new release's variables.
 */
public class ReleaseTrigger extends BaseConfigurationItem {

    private String title;
    private boolean enabled;
    // Kept between runs; the script changes it when it sees something new
    private String triggerState;

    public String getScript() throws IOException {
        return ScriptHelper.getScript(this);
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTriggerState() {
        return triggerState;
    }

    public void setTriggerState(String triggerState) {
        this.triggerState = triggerState;
    }
}
