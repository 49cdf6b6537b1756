/*
 * Keeps the id and title of a plan item, copied when the view is built; ReleaseView extends it
 * with the phases.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.PlanItem;

public class PlanItemView {

    private final String id;
    private final String title;

    public PlanItemView(PlanItem item) {
        this.id = item.getId();
        this.title = item.getTitle();
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }
}
