/*
 * Holds a phase's status, its tasks, colour, origin id and a back reference to its release.
 * Resetting to planned clears the actual dates and resets each task in turn.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.ArrayList;
import java.util.List;

public class Phase extends PlanItem implements TaskContainer {

    /**
     * Every new phase starts as PLANNED.
     */
    private PhaseStatus status = PhaseStatus.PLANNED;
    private List<Task> tasks = new ArrayList<>();
    private String color;
    // The phase that this one was copied from
    private String originId;
    /**
     * transient keeps the back reference out of Java serialization, so it has to be set again
     * after deserializing.
     */
    private transient Release release;

    public boolean isPlanned() {
        return status == PhaseStatus.PLANNED;
    }

    public boolean isActive() {
        return status.isActive();
    }

    /**
     * A phase can be changed until it is done.
     */
    public boolean isUpdatable() {
        // Any status that is not done counts as updatable, including PLANNED.
        return !status.isDone();
    }

    /**
     * Only the actual start and end are cleared. Scheduled start, due date and planned duration
     * stay, and each task's own resetToPlanned runs, which for a gate also unchecks its
     * conditions.
     */
    public void resetToPlanned() {
        status = PhaseStatus.PLANNED;
        setStartDate(null);
        setEndDate(null);
        tasks.forEach(Task::resetToPlanned);
    }

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    @Override
    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
        // Tasks added through the list returned by getTasks skip this linkTasks call; only
        // replacing the list here runs it.
        linkTasks();
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getOriginId() {
        return originId;
    }

    public void setOriginId(String originId) {
        this.originId = originId;
    }

    @Override
    public Release getRelease() {
        return release;
    }

    public void setRelease(Release release) {
        this.release = release;
    }
}
