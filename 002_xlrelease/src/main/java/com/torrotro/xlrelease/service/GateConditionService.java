/*
 * Finds a gate condition by id through its gate task: the parent of the condition id is the task,
 * which is loaded and searched for a condition with exactly that id.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.TaskRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GateConditionService {

    private TaskRepository taskRepository;

    @Autowired
    public GateConditionService(TaskRepository taskRepository) {
        this.taskRepository = taskRepository;
    }

    public GateCondition findById(String conditionId) {
        // The parent task is cast to GateTask, so a condition id under any other kind of task
        // fails with ClassCastException rather than NotFoundException.
        GateTask gate = (GateTask) taskRepository.findById(Ids.getParentId(conditionId));
        return gate.getConditions().stream().filter(condition -> conditionId.equals(condition.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Condition [%s] not found", conditionId));
    }
}
