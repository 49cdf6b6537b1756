package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Task;

import org.springframework.stereotype.Repository;

@Repository
public class TaskRepository {

    public Task findById(String taskId) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public void update(Task task) {
        throw new UnsupportedOperationException("issue [tasks]");
    }
}
