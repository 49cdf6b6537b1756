/*
 * Extends the release's id and title with one PlanItemView per phase, in the order getPhases
 * returns them. The list is built once, in the constructor.
 */
package com.torrotro.xlrelease.views;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;
import java.util.stream.Collectors;

/**
 * A release with its phases.
 */
public class ReleaseView extends PlanItemView {

    private final List<PlanItemView> phases;

    public ReleaseView(Release release) {
        super(release);
        // Each phase keeps only its id and title, not its tasks.
        this.phases = release.getPhases().stream().map(PlanItemView::new).collect(Collectors.toList());
    }

    public List<PlanItemView> getPhases() {
        return phases;
    }
}
