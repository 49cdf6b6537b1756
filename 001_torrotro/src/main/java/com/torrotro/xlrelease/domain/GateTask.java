/*
 * Marks itself as a gate and keeps its manual conditions and its dependencies. Resetting to
 * planned also unchecks every condition.
 */
package com.torrotro.xlrelease.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A task that completes when its conditions are checked and the releases that it depends on are
 * completed.
 */
public class GateTask extends Task {

    private List<GateCondition> conditions = new ArrayList<>();
    private List<Dependency> dependencies = new ArrayList<>();

    @Override
    public boolean isGate() {
        return true;
    }

    public boolean areAllConditionsChecked() {
        // allMatch on an empty list is true, so a gate with no conditions counts as fully checked.
        return conditions.stream().allMatch(GateCondition::isChecked);
    }

    @Override
    public void resetToPlanned() {
        // The inherited reset runs first and the conditions are then unchecked. Dependencies are
        // left as they are.
        super.resetToPlanned();
        conditions.forEach(condition -> condition.setChecked(false));
    }

    public List<GateCondition> getConditions() {
        return conditions;
    }

    public void setConditions(List<GateCondition> conditions) {
        this.conditions = conditions;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public void setDependencies(List<Dependency> dependencies) {
        this.dependencies = dependencies;
    }
}
