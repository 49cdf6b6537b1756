/*
 * Copies the id, title and checked flag of a gate condition into a mutable view, and toCondition
 * builds a GateCondition from them again. Only these three fields make the round trip.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.GateCondition;

public class GateConditionView {

    private String id;
    private String title;
    private boolean checked;

    public GateConditionView() {
    }

    public GateConditionView(GateCondition condition) {
        this.id = condition.getId();
        this.title = condition.getTitle();
        this.checked = condition.isChecked();
    }

    /**
     * Builds a new condition on each call, not the one the view was made from; its other fields
     * stay as a new GateCondition has them.
     */
    public GateCondition toCondition() {
        GateCondition condition = new GateCondition();
        condition.setId(id);
        condition.setTitle(title);
        condition.setChecked(checked);
        return condition;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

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
