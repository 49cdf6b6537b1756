/*
 * Mirrors a release as a tree of plan items. A release's children are its phases, a task
 * container's children are its tasks, and any other item is a leaf. The tree is built once,
 * recursively, from the domain objects. The package-private date fields start as null and are
 * filled in by Planner, so the getters and getDuration return null until a plan has been made.
 */
package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.TaskContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.Duration;

/**
 * A release, phase or task with its planned dates.
 */
public class PlannerReleaseItem {

    private final PlanItem item;
    /**
     * Package-visible so the planner can walk it. The list is built here from mapped copies and is
     * not the domain object's list.
     */
    final List<PlannerReleaseItem> children;
    Date scheduledStartDate;
    Date dueDate;
    Date startDate;
    Date endDate;

    private PlannerReleaseItem(PlanItem item, List<PlannerReleaseItem> children) {
        this.item = item;
        this.children = children;
    }

    public static PlannerReleaseItem transform(Release release) {
        return of(release);
    }

    private static PlannerReleaseItem of(PlanItem item) {
        List<? extends PlanItem> children = item instanceof Release ? ((Release) item).getPhases()
                : item instanceof TaskContainer ? ((TaskContainer) item).getTasks() : List.of();
        return new PlannerReleaseItem(item, children.stream().map(PlannerReleaseItem::of).collect(Collectors.toList()));
    }

    public PlanItem getItem() {
        return item;
    }

    public List<PlannerReleaseItem> getPhases() {
        return children;
    }

    /**
     * The tasks of this phase or group and of the groups within it, each group before its tasks.
     */
    public List<PlannerReleaseItem> getAllTasks() {
        List<PlannerReleaseItem> allTasks = new ArrayList<>();
        for (PlannerReleaseItem child : children) {
            allTasks.add(child);
            // Depth first. For example, children [G, T], where G holds [A], give [G, A, T]; a leaf
            // adds nothing further.
            allTasks.addAll(child.getAllTasks());
        }
        return allTasks;
    }

    public Date getScheduledStartDate() {
        return scheduledStartDate;
    }

    public Date getDueDate() {
        return dueDate;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public Duration getDuration() {
        // Null until both dates are planned; otherwise the span from the start to the end, in
        // milliseconds.
        return startDate != null && endDate != null ? new Duration(startDate.getTime(), endDate.getTime()) : null;
    }
}
