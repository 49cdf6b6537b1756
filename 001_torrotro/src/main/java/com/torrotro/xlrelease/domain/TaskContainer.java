package com.torrotro.xlrelease.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * What holds tasks: a phase or a task group.
 */
public interface TaskContainer {

    String getId();

    Release getRelease();

    List<Task> getTasks();

    /**
     * The tasks of this container and of the groups within it, each group before its tasks.
     */
    default List<Task> getAllTasks() {
        List<Task> allTasks = new ArrayList<>();
        for (Task task : getTasks()) {
            allTasks.add(task);
            if (task instanceof TaskContainer) {
                allTasks.addAll(((TaskContainer) task).getAllTasks());
            }
        }
        return allTasks;
    }

    /**
     * Sets the container of each task, down through the groups.
     */
    default void linkTasks() {
        for (Task task : getTasks()) {
            task.setContainer(this);
            if (task instanceof TaskContainer) {
                ((TaskContainer) task).linkTasks();
            }
        }
    }
}
