package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.ArrayList;
import java.util.List;

public class Phase extends PlanItem {

    private PhaseStatus status = PhaseStatus.PLANNED;
    private List<Task> tasks = new ArrayList<>();

    public PhaseStatus getStatus() {
        return status;
    }

    public void setStatus(PhaseStatus status) {
        this.status = status;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }
}
