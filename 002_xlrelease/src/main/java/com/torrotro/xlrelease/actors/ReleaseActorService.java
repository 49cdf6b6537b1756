package com.torrotro.xlrelease.actors;

import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.script.DefaultScriptService.CustomScriptTaskResults;
import com.torrotro.xlrelease.script.DefaultScriptService.ScriptTaskResults;
import com.torrotro.xlrelease.user.User;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * Runs the operations on a release one at a time.
 */
@Service
public class ReleaseActorService {

    public Task createTask(String containerId, Task task, Integer position) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public Task updateTask(String taskId, Task task) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public Task changeTaskType(String taskId, Type targetType) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public Task copyTask(String taskId, String targetContainerId, int targetPosition) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public void deleteTask(String taskId) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public void addCommentToTask(String taskId, String comment) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public Comment updateComment(String commentId, String text) {
        throw new UnsupportedOperationException("issue [tasks]");
    }

    public Task startTask(String taskId, String comment) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Task startTaskWithInput(String taskId, List<Variable> variables) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Task completeTask(String taskId, String comment) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Task skipTask(String taskId, String comment, User user) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Task failTaskManually(String taskId, String comment) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Task abortTask(String taskId, String comment) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Task retryTask(String taskId, String comment) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Task reopenTask(String taskId, String comment) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Task reassignTaskToOwner(String taskId, String owner) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public void lockTask(String taskId) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public void unlockTask(String taskId) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public void saveScriptResults(String taskId, ScriptTaskResults results) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public void saveCustomScriptResults(String taskId, CustomScriptTaskResults results) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    /**
     * Puts a script's output into the task's script output comment: a new one when commentId is
     * null, else the comment with that id. Returns the comment's id.
     */
    public String updateScriptOutput(String taskId, String commentId, String output) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void restartPhase(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public GateCondition createGateCondition(String gateId) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public GateCondition updateGateCondition(String conditionId, GateCondition condition) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public void deleteGateCondition(String conditionId) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Dependency createDependency(String gateId, String targetIdOrVariable) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public void deleteDependency(String gateId, String dependencyId) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public void deleteAttachmentFromTask(String releaseId, String taskId, String attachmentId) {
        throw new UnsupportedOperationException("issue [engine]");
    }
}
