/*
 * Builds a view of a dependency for the UI, filling at most one of targetId and targetVariable.
 * hasFixedTarget tells the two cases apart only by whether targetId is set. The no-argument
 * constructor and the setters let the view be filled field by field.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Dependency;

/**
 * A dependency of a gate: its target is a plan item (targetId) or a variable that stands for one
 * (targetVariable).
 */
public class DependencyView {

    private String id;
    private String targetId;
    private String targetVariable;

    public DependencyView() {
    }

    public DependencyView(Dependency dependency) {
        this.id = dependency.getId();
        // With a target object, the id is a fixed target; without one, the same getTargetId value
        // is kept as the variable, such as "${target}".
        if (dependency.getTarget() != null) {
            this.targetId = dependency.getTargetId();
        } else {
            this.targetVariable = dependency.getTargetId();
        }
    }

    public boolean hasFixedTarget() {
        return targetId != null;
    }

    public String toTargetId() {
        return targetId;
    }

    /**
     * Gives targetId when set, else targetVariable; if neither is set it returns null.
     */
    public String toTargetIdOrVariable() {
        return hasFixedTarget() ? targetId : targetVariable;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTargetId() {
        return targetId;
    }

    public void setTargetId(String targetId) {
        this.targetId = targetId;
    }

    public String getTargetVariable() {
        return targetVariable;
    }

    public void setTargetVariable(String targetVariable) {
        this.targetVariable = targetVariable;
    }
}
