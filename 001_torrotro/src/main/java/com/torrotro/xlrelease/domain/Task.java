package com.torrotro.xlrelease.domain;

import com.torrotro.xlrelease.domain.status.TaskStatus;

import java.util.ArrayList;
import java.util.List;

public class Task extends PlanItem {

    private TaskStatus status = TaskStatus.PLANNED;
    private List<Comment> comments = new ArrayList<>();

    public TaskStatus getStatus() {
        return status;
    }

    public void setStatus(TaskStatus status) {
        this.status = status;
    }

    public List<Comment> getComments() {
        return comments;
    }

    public void setComments(List<Comment> comments) {
        this.comments = comments;
    }
}
