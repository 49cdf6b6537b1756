/*
 * Carries a gate condition's title and checked flag as plain bean properties; checked is false
 * unless it is set.
 */
package com.torrotro.xlrelease.api.v1.forms;

/**
 * A gate condition as the API takes it.
 */
public class Condition {

    private String title;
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
