package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.udm.base.BaseConfigurationItem;

/**
 * What a gate waits for: a release (or a phase or task of one), given as a plan item or, while it
 * is a variable such as ${release}, as a target id.
 */
public class Dependency extends BaseConfigurationItem {

    private PlanItem target;
    private String targetId;

    /**
     * The id of the target, or the variable that stands for it.
     */
    public String getTargetId() {
        return target != null ? target.getId() : targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public PlanItem getTarget() {
        return target;
    }

    public void setTarget(PlanItem target) {
        this.target = target;
    }
}
