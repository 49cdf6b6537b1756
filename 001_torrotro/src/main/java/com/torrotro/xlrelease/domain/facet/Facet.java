package com.torrotro.xlrelease.domain.facet;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * Facts attached to a task, e.g. the environment that it deploys to; the types that extend it are
 * defined in synthetic.xml. A facet type with a "scriptLocation" checks its facts by a script before
 * the task runs.
 */
public class Facet extends BaseConfigurationItem {

    private String targetId;

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }
}
