package com.torrotro.xlrelease.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * A task made of tasks, which run in order within it.
 */
public class TaskGroup extends Task implements TaskContainer {

    private List<Task> tasks = new ArrayList<>();

    @Override
    public void resetToPlanned() {
        super.resetToPlanned();
        tasks.forEach(Task::resetToPlanned);
    }

    @Override
    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
        linkTasks();
    }
}
