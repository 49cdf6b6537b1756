/*
 * Applies an edit to a stored task in place. Every registered validator checks the pair first,
 * then the editable fields of the updated task are copied onto the original. The returned Changes
 * is the one the original was registered with before any field changed. ScriptTaskUpdater calls
 * this first and copies its own fields afterwards.
 */
package com.torrotro.xlrelease.domain.tasks.task;

import com.torrotro.xlrelease.domain.Changes;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.tasks.TaskUpdateValidator;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DefaultTaskUpdater implements TaskUpdater {
    /**
     * Stays an empty list when no validator beans exist, because injection is optional.
     */
    @Autowired(required = false)
    private List<TaskUpdateValidator> validators = Collections.emptyList();

    @Override
    public Class<? extends Task> getTaskClass() {
        return Task.class;
    }

    @Override
    public Changes update(Task original, Task updated) {
        // A validator that throws stops the update before the original has been touched.
        validators.forEach(v -> v.checkTask(original, updated));

        Changes changes = new Changes();
        changes.update(original);

        original.setCheckAttributes(updated.isCheckAttributes());
        original.setPrecondition(updated.getPrecondition());
        original.setFailureHandler(updated.getFailureHandler());
        original.setTaskFailureHandlerEnabled(updated.isTaskFailureHandlerEnabled());
        original.setTaskRecoverOp(updated.getTaskRecoverOp());
        original.setPhaseRecoverOp(updated.getPhaseRecoverOp());
        original.setTitle(updated.getTitle());
        original.setDescription(updated.getDescription());
        original.updateDates(updated.getScheduledStartDate(), updated.getDueDate(), updated.getPlannedDuration());
        // Both notified flags are cleared on every update, whatever the dates, so after any edit
        // the task counts as not yet notified.
        original.setOverdueNotified(false);
        original.setDueSoonNotified(false);
        original.setTags(updated.getTags());
        original.setFlagStatus(updated.getFlagStatus());
        original.setFlagComment(updated.getFlagComment());
        original.setTeam(updated.getTeam());
        original.setWaitForScheduledStartDate(updated.isWaitForScheduledStartDate());
        original.setDelayDuringBlackout(updated.isDelayDuringBlackout());
        // Together these two steps leave the original's map holding exactly the updated entries
        // while keeping the same map instance. For example, original {a=1, b=2} with updated {b=3,
        // c=4} ends as {b=3, c=4}.
        original.getVariableMapping().keySet().removeIf(k -> !updated.getVariableMapping().containsKey(k));
        original.getVariableMapping().putAll(updated.getVariableMapping());

        // Objects.equals tolerates a null owner on either side, and the setter runs only when the
        // owner actually differs.
        if (!Objects.equals(original.getOwner(), updated.getOwner())) {
            original.setOwner(updated.getOwner());
        }
        return changes;
    }

}
