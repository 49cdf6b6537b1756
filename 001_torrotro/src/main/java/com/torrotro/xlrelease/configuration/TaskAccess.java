/*
 * Holds, for one task type, whether everyone may add it or only the listed roles; it is a plain
 * bean stored as configuration.
 */
package com.torrotro.xlrelease.configuration;

import com.torrotro.xlrelease.domain.BaseConfiguration;

import java.util.ArrayList;
import java.util.List;

/**
 * Who may add tasks of a type: everyone, or the holders of the roles.
 */
public class TaskAccess extends BaseConfiguration {

    private String taskType;
    /**
     * A new entry starts open to all, with an empty role list.
     */
    private boolean allowedToAll = true;
    /**
     * Starts empty rather than null; setRoles stores the list it is given, which may be null.
     */
    private List<String> roles = new ArrayList<>();

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public boolean isAllowedToAll() {
        return allowedToAll;
    }

    public void setAllowedToAll(boolean allowedToAll) {
        this.allowedToAll = allowedToAll;
    }

    public List<String> getRoles() {
        return roles;
    }

    public void setRoles(List<String> roles) {
        this.roles = roles;
    }
}
