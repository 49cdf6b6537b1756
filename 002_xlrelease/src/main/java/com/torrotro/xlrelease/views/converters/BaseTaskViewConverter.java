package com.torrotro.xlrelease.views.converters;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.views.TaskFullView;

import java.util.List;

/**
 * Maps a task of one task class to and from its full view; subclasses add the fields of their
 * class.
 */
public abstract class BaseTaskViewConverter<T extends Task> {

    public TaskFullView toFullView(T task, List<Type> allowedTaskTypesForAuthenticatedUser) {
        return new TaskFullView();
    }

    protected abstract T fromView(TaskFullView view);

    protected abstract Class<T> getTaskClass();
}
