package com.torrotro.xlrelease.repository;

import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Repository;

/**
 * Tasks, found in the release that holds them.
 */
@Repository
public class TaskRepository {

    private SqlReleaseRepository releaseRepository;

    @Autowired
    public TaskRepository(SqlReleaseRepository releaseRepository) {
        this.releaseRepository = releaseRepository;
    }

    public Task findById(String taskId) {
        return releaseRepository.findById(Ids.releaseIdFrom(taskId)).getTask(taskId);
    }

    /**
     * Stores the task with the release that it was read with.
     */
    public void update(Task task) {
        releaseRepository.update(task.getRelease());
    }
}
