/*
 * Serializes changes to a release behind a lock per release id and drives the task state machine.
 * Most operations go through inRelease, which loads the release, changes the object graph, stores
 * it, and runs the queued Runnables only after unlocking: script runs, failure handlers, delayed
 * starts and other releases' gate checks. Status changes cascade through finish and
 * continueContainer. A finished task starts the next planned one, a finished container finishes
 * its group or phase, and the last phase completes the release. Comment, attachment and
 * script-result calls only take the lock, without loading or storing the release.
 */
package com.torrotro.xlrelease.actors;

import com.google.common.util.concurrent.Striped;
import com.torrotro.xlrelease.actors.cluster.XlrActorSystem;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Comment;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateCondition;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.PlanItem;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.TaskGroup;
import com.torrotro.xlrelease.domain.UserInputTask;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.tasks.BaseScriptTaskExecutor;
import com.torrotro.xlrelease.domain.tasks.TaskUpdater;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.repository.DependencyRepository;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence;
import com.torrotro.xlrelease.script.DefaultScriptService;
import com.torrotro.xlrelease.script.DefaultScriptService.CustomScriptTaskResults;
import com.torrotro.xlrelease.script.DefaultScriptService.ScriptTaskResults;
import com.torrotro.xlrelease.service.AttachmentService;
import com.torrotro.xlrelease.service.CalendarService;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.CommentService;
import com.torrotro.xlrelease.service.PhaseRestart;
import com.torrotro.xlrelease.user.User;
import com.torrotro.xlrelease.variable.VariableHelper;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Service;

import static com.torrotro.deployit.checks.Checks.checkArgument;
import static com.torrotro.xlrelease.repository.CiHelper.eraseTokens;
import static com.torrotro.xlrelease.repository.CiHelper.fixUpInternalReferences;
import static com.torrotro.xlrelease.repository.CiHelper.rewriteWithNewId;

/**
 * Runs the operations on a release one at a time.
 */
@Service
public class ReleaseActorService {

    /**
     * All release ids share 64 lock stripes. One id always maps to the same lock, and two releases
     * that map to the same stripe wait for each other. Guava's locks here are reentrant, so a
     * thread can take a stripe it already holds.
     */
    private final Striped<Lock> locks = Striped.lazyWeakLock(64);

    private SqlReleaseRepository releaseRepository;
    private DependencyRepository dependencyRepository;
    private DependencyPersistence dependencyPersistence;
    private CiIdService ciIdService;
    private CommentService commentService;
    private CalendarService calendarService;
    private AttachmentService attachmentService;
    private XlrActorSystem actorSystem;
    private List<TaskUpdater> taskUpdaters;
    private List<BaseScriptTaskExecutor<?>> taskExecutors;
    @Autowired
    @Lazy
    private DefaultScriptService scriptService;
    @Autowired
    private PhaseRestart phaseRestart;

    @Autowired
    public ReleaseActorService(SqlReleaseRepository releaseRepository, DependencyRepository dependencyRepository,
                               DependencyPersistence dependencyPersistence, CiIdService ciIdService, CommentService commentService,
                               CalendarService calendarService, @Lazy AttachmentService attachmentService, XlrActorSystem actorSystem,
                               List<TaskUpdater> taskUpdaters, @Lazy List<BaseScriptTaskExecutor<?>> taskExecutors) {
        this.releaseRepository = releaseRepository;
        this.dependencyRepository = dependencyRepository;
        this.dependencyPersistence = dependencyPersistence;
        this.ciIdService = ciIdService;
        this.commentService = commentService;
        this.calendarService = calendarService;
        this.attachmentService = attachmentService;
        this.actorSystem = actorSystem;
        this.taskUpdaters = taskUpdaters;
        this.taskExecutors = taskExecutors;
    }

    public Task createTask(String containerId, Task task, Integer position) {
        // The release id is derived from the container id, so the task can only be added within
        // the release that id belongs to.
        return inRelease(Ids.releaseIdFrom(containerId), (release, afterwards) -> {
            checkArgument(release.isUpdatable(), "You can't add a task to a finished release");
            TaskContainer container = findContainer(release, containerId);
            // The task gets a fresh unique id under the container. Its internal references are
            // then fixed up against the new id, and its status is reset to planned.
            rewriteWithNewId(task, ciIdService.getUniqueId(task.getType(), containerId));
            fixUpInternalReferences(task);
            task.resetToPlanned();
            // A null position appends the task. For example, a container with 3 tasks puts the new
            // task at index 3.
            addToContainer(container, task, position != null ? position : container.getTasks().size());
            // Variables that the task refers to and that the release lacks are added to the
            // release.
            VariablePersistenceHelper.scanAndBuildNewVariables(release, task, ciIdService);
            return task;
        });
    }

    public Task updateTask(String taskId, Task task) {
        return inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task original = release.getTask(taskId);
            checkArgument(original.isUpdatable(), "Task '%s' can't be updated because it is %s", original.getTitle(), original.getStatus());
            // The updater chosen for the stored task's class applies the incoming task to the
            // stored one. The stored task is returned, not the argument.
            updaterFor(original.getClass()).update(original, task);
            VariablePersistenceHelper.scanAndBuildNewVariables(release, original, ciIdService);
            return original;
        });
    }

    public Task changeTaskType(String taskId, Type targetType) {
        return inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task original = release.getTask(taskId);
            checkArgument(original.isPlanned(), "Task '%s' can't change its type because it is %s", original.getTitle(), original.getStatus());
            // The new task takes over the original's id. updaterFor(Task.class) can only pick an
            // updater for Task or one of its supertypes, so only what that updater carries over
            // moves to the new type. Comments and attachments are then set separately.
            Task changed = Task.fromType(targetType.toString());
            changed.setId(original.getId());
            updaterFor(Task.class).update(changed, original);
            changed.setComments(original.getComments());
            changed.setAttachments(original.getAttachments());
            TaskContainer container = original.getContainer();
            // The new task is put at the same index, so it keeps its position. linkTasks is called
            // after every change to a container's list in this class.
            container.getTasks().set(container.getTasks().indexOf(original), changed);
            container.linkTasks();
            return changed;
        });
    }

    public Task copyTask(String taskId, String targetContainerId, int targetPosition) {
        String releaseId = Ids.releaseIdFrom(taskId);
        // This check runs before the lock is taken, so a copy across releases fails without
        // loading anything.
        checkArgument(releaseId.equals(Ids.releaseIdFrom(targetContainerId)), "A task can only be copied within its release");
        return inRelease(releaseId, (release, afterwards) -> {
            checkArgument(release.isUpdatable(), "You can't add a task to a finished release");
            TaskContainer container = findContainer(release, targetContainerId);
            // The range includes the task count, so a position equal to it appends. With 4 tasks,
            // positions 0 to 4 are accepted.
            checkArgument(targetPosition >= 0 && targetPosition <= container.getTasks().size(), "Target position must be between 0 and %s", container.getTasks().size());
            Task copy = CiCloneHelper.cloneCi(release.getTask(taskId));
            // The clone has its tokens erased, gets a new id under the target container, is reset
            // to planned and loses its comments. Nothing else of the clone is cleared here.
            eraseTokens(copy);
            rewriteWithNewId(copy, ciIdService.getUniqueId(copy.getType(), targetContainerId));
            copy.resetToPlanned();
            copy.setComments(new ArrayList<>());
            addToContainer(container, copy, targetPosition);
            return copy;
        });
    }

    public void deleteTask(String taskId) {
        inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task task = release.getTask(taskId);
            checkArgument(task.isPlanned(), "Task '%s' can't be deleted because it is %s", task.getTitle(), task.getStatus());
            // The result of remove is returned only because inRelease needs a value. The release
            // is stored whether or not the task was in the list.
            return task.getContainer().getTasks().remove(task);
        });
    }

    public void addCommentToTask(String taskId, String comment) {
        // Only the release lock is taken. The release is not loaded or stored here, and
        // CommentService writes the comment.
        withLock(Ids.releaseIdFrom(taskId), () -> commentService.create(taskId, comment, User.AUTHENTICATED_USER, true));
    }

    public Comment updateComment(String commentId, String text) {
        return withLock(Ids.releaseIdFrom(commentId), () -> commentService.update(commentId, text));
    }

    /**
     * Starts a pending task now.
     */
    public Task startTask(String taskId, String comment) {
        return inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task task = release.getTask(taskId);
            // Only a PENDING task can be started by hand, such as one waiting for its scheduled
            // date or for a blackout to end. execute skips the date and blackout checks that the
            // private startTask makes.
            checkArgument(task.getStatus() == TaskStatus.PENDING, "Task '%s' can't be started because it is %s", task.getTitle(), task.getStatus());
            addComment(task, comment, User.AUTHENTICATED_USER);
            execute(task, afterwards);
            return task;
        });
    }

    /**
     * Sets the release variables of the task and starts it when it was waiting for them.
     */
    public Task startTaskWithInput(String taskId, List<Variable> variables) {
        return inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task task = release.getTask(taskId);
            checkArgument(task.isActive(), "Task '%s' can't be started because it is %s", task.getTitle(), task.getStatus());
            for (Variable variable : variables) {
                // A key missing from the release throws inside the lock, and then inRelease never
                // stores the release. Values already set earlier in the loop are therefore not
                // saved either.
                Variable stored = release.getVariablesByKeys().get(variable.getKey());
                checkArgument(stored != null, "Variable '%s' is not in the release", variable.getKey());
                stored.setUntypedValue(variable.getValue());
            }
            // Other active tasks keep their status. Only a task waiting for input is executed
            // again, and execute checks its input variables once more.
            if (task.getStatus() == TaskStatus.WAITING_FOR_INPUT) {
                execute(task, afterwards);
            }
            return task;
        });
    }

    public Task completeTask(String taskId, String comment) {
        return endTask(taskId, comment, User.AUTHENTICATED_USER, TaskStatus.COMPLETED, TaskStatus.COMPLETED_IN_ADVANCE);
    }

    public Task skipTask(String taskId, String comment, User user) {
        return endTask(taskId, comment, user, TaskStatus.SKIPPED, TaskStatus.SKIPPED_IN_ADVANCE);
    }

    public Task failTaskManually(String taskId, String comment) {
        return failTask(taskId, comment, User.AUTHENTICATED_USER, false);
    }

    /**
     * Fails the task and stops the run of its script: results of that run are not saved.
     */
    public Task abortTask(String taskId, String comment) {
        return failTask(taskId, comment, User.AUTHENTICATED_USER, true);
    }

    public Task retryTask(String taskId, String comment) {
        return inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task task = release.getTask(taskId);
            checkArgument(task.getStatus() == TaskStatus.FAILED, "Task '%s' can't be retried because it is %s", task.getTitle(), task.getStatus());
            addComment(task, comment, User.AUTHENTICATED_USER);
            execute(task, afterwards);
            // If no task of the release is FAILED any more, the failed phases and the release
            // return to IN_PROGRESS. With two failed tasks, retrying one leaves the release
            // FAILED.
            resumeIfNoneFailed(release);
            return task;
        });
    }

    /**
     * Plans again a task that was completed or skipped in advance.
     */
    public Task reopenTask(String taskId, String comment) {
        return inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task task = release.getTask(taskId);
            checkArgument(task.isDoneInAdvance(), "Task '%s' can't be reopened because it is %s", task.getTitle(), task.getStatus());
            addComment(task, comment, User.AUTHENTICATED_USER);
            // Once back to PLANNED, continueContainer starts the task when its turn comes instead
            // of marking it done.
            task.setStatus(TaskStatus.PLANNED);
            return task;
        });
    }

    public Task reassignTaskToOwner(String taskId, String owner) {
        return inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task task = release.getTask(taskId);
            // There is no status check, so the owner can be changed whatever the task's state.
            task.setOwner(owner);
            return task;
        });
    }

    public void lockTask(String taskId) {
        setLocked(taskId, true);
    }

    public void unlockTask(String taskId) {
        setLocked(taskId, false);
    }

    public void saveScriptResults(String taskId, ScriptTaskResults results) {
        withLock(Ids.releaseIdFrom(taskId), () -> {
            // Holding the release lock keeps saving these results from interleaving with inRelease
            // changes to the same release.
            scriptService.saveScriptResults(taskId, results);
            return null;
        });
    }

    public void saveCustomScriptResults(String taskId, CustomScriptTaskResults results) {
        withLock(Ids.releaseIdFrom(taskId), () -> {
            scriptService.saveCustomScriptResults(taskId, results);
            return null;
        });
    }

    /**
     * Puts a script's output into the task's script output comment: a new one when commentId is
     * null, else the comment with that id. Returns the comment's id.
     */
    public String updateScriptOutput(String taskId, String commentId, String output) {
        return withLock(Ids.releaseIdFrom(taskId), () -> commentId == null
                ? commentService.create(taskId, output, User.LOG_OUTPUT, false).getId()
                : commentService.update(commentId, output).getId());
    }

    public void restartPhase(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        inRelease(releaseId, (release, afterwards) -> {
            // With resumeRelease false, the restarted phase is stored as PhaseRestart left it, and
            // no task is started.
            Phase phase = phaseRestart.restart(release, phaseId, taskId, phaseVersion, resumeRelease);
            if (resumeRelease) {
                phase.setStatus(PhaseStatus.IN_PROGRESS);
                phase.setStartDate(new Date());
                // The phase is set in progress first, so continueContainer starts its first task
                // that is not done yet.
                continueContainer(phase, afterwards);
            }
            return phase;
        });
    }

    public GateCondition createGateCondition(String gateId) {
        return inRelease(Ids.releaseIdFrom(gateId), (release, afterwards) -> {
            GateCondition condition = new GateCondition();
            // The condition's id is generated under the gate's id, which ties it to that gate as
            // its parent.
            condition.setId(ciIdService.getUniqueId(Type.valueOf(GateCondition.class), gateId));
            findGate(release, gateId).getConditions().add(condition);
            return condition;
        });
    }

    public GateCondition updateGateCondition(String conditionId, GateCondition condition) {
        return inRelease(Ids.releaseIdFrom(conditionId), (release, afterwards) -> {
            GateTask gate = findGate(release, Ids.getParentId(conditionId));
            GateCondition stored = findCondition(gate, conditionId);
            stored.setTitle(condition.getTitle());
            stored.setChecked(condition.isChecked());
            // Checking the last unchecked condition of a gate in progress completes the gate in
            // the same call, which then starts the next task.
            completeGateIfReady(gate, afterwards);
            return stored;
        });
    }

    public void deleteGateCondition(String conditionId) {
        inRelease(Ids.releaseIdFrom(conditionId), (release, afterwards) -> {
            GateTask gate = findGate(release, Ids.getParentId(conditionId));
            gate.getConditions().remove(findCondition(gate, conditionId));
            // Removing the last unchecked condition can also complete the gate. The boolean is
            // returned only to give inRelease a value.
            return completeGateIfReady(gate, afterwards);
        });
    }

    /**
     * The target is the id of a release (or of a phase or task of one) or a variable such as
     * ${release}.
     */
    public Dependency createDependency(String gateId, String targetIdOrVariable) {
        return inRelease(Ids.releaseIdFrom(gateId), (release, afterwards) -> {
            GateTask gate = findGate(release, gateId);
            Dependency dependency = new Dependency();
            dependency.setId(ciIdService.getUniqueId(Type.valueOf(Dependency.class), gateId));
            dependency.setTargetId(targetIdOrVariable);
            gate.getDependencies().add(dependency);
            dependencyRepository.update(release, dependency);
            // If the new dependency's target is already done and every condition is checked, the
            // gate completes at once.
            completeGateIfReady(gate, afterwards);
            return dependency;
        });
    }

    public void deleteDependency(String gateId, String dependencyId) {
        inRelease(Ids.releaseIdFrom(gateId), (release, afterwards) -> {
            GateTask gate = findGate(release, gateId);
            // removeIf returns false when no dependency had that id, and that false becomes the
            // error.
            checkArgument(gate.getDependencies().removeIf(dependency -> dependencyId.equals(dependency.getId())), "Dependency [%s] not found", dependencyId);
            return completeGateIfReady(gate, afterwards);
        });
    }

    public void deleteAttachmentFromTask(String releaseId, String taskId, String attachmentId) {
        withLock(releaseId, () -> {
            attachmentService.deleteAttachmentFromTask(releaseId, taskId, attachmentId);
            return null;
        });
    }

    private <T> T withLock(String releaseId, Supplier<T> operation) {
        Lock lock = locks.get(releaseId);
        lock.lock();
        try {
            return operation.get();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Reads the release, changes it and stores it under the release's lock; what the change left
     * to do afterwards (running scripts, other releases' gates) runs once the lock is released.
     */
    private <T> T inRelease(String releaseId, BiFunction<Release, List<Runnable>, T> operation) {
        // Runnables the operation queues here run outside the lock. A gate check on another
        // release therefore doesn't run while this release's lock is held.
        List<Runnable> afterwards = new ArrayList<>();
        T result = withLock(releaseId, () -> {
            Release release = releaseRepository.findById(releaseId);
            T changed = operation.apply(release, afterwards);
            // update only runs when the operation returns normally. A thrown exception leaves the
            // stored release as it was and drops everything queued in afterwards.
            releaseRepository.update(release);
            return changed;
        });
        // The queued work runs in the caller's thread, in queue order, after the release is
        // stored. An exception in one Runnable skips the rest and reaches the caller.
        afterwards.forEach(Runnable::run);
        return result;
    }

    private Task endTask(String taskId, String comment, User user, TaskStatus status, TaskStatus inAdvanceStatus) {
        return inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task task = release.getTask(taskId);
            // Templates can't end tasks. A planned task is only marked done in advance, so
            // completing a planned task sets COMPLETED_IN_ADVANCE. An active task is finished, and
            // its container moves on.
            checkArgument(!release.isTemplate() && (task.isActive() || task.isPlanned()), "Task '%s' can't be %s because it is %s", task.getTitle(), status, task.getStatus());
            addComment(task, comment, user);
            if (task.isPlanned()) {
                task.setStatus(inAdvanceStatus);
            } else {
                finish(task, status, afterwards);
            }
            return task;
        });
    }

    private Task failTask(String taskId, String comment, User user, boolean abort) {
        return inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task task = release.getTask(taskId);
            // A failed task can't fail again, so failuresCount grows by exactly one per failure.
            checkArgument(task.isActive() && task.getStatus() != TaskStatus.FAILED, "Task '%s' can't fail because it is %s", task.getTitle(), task.getStatus());
            addComment(task, comment, user);
            if (abort) {
                // Clearing the execution id is the only thing abort does beyond a manual fail.
                task.setExecutionId(null);
            }
            task.setStatus(TaskStatus.FAILED);
            task.setFailuresCount(task.getFailuresCount() + 1);
            // phaseOf climbs through any nested groups, so the failure reaches the enclosing phase
            // as well as the release.
            phaseOf(task).setStatus(PhaseStatus.FAILED);
            release.setStatus(ReleaseStatus.FAILED);
            if (task.isAutomated() && task.isFailureHandlerEnabled()) {
                // The failure handler is queued, so it runs after the failed state is stored and
                // the lock is released.
                afterwards.add(() -> executorFor(task).executeFailureHandler(task));
            }
            return task;
        });
    }

    private void setLocked(String taskId, boolean locked) {
        inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            release.getTask(taskId).setLocked(locked);
            return null;
        });
    }

    private void addComment(Task task, String comment, User author) {
        // Null or empty comments add nothing.
        if (comment != null && !comment.isEmpty()) {
            commentService.create(task, comment, author, true);
        }
    }

    private void finish(Task task, TaskStatus status, List<Runnable> afterwards) {
        task.setStatus(status);
        task.setEndDate(new Date());
        // This runs before the container moves on, so ending the last failed task clears the
        // failed state of the phase and release before the next task starts.
        resumeIfNoneFailed(task.getRelease());
        continueContainer(task.getContainer(), afterwards);
    }

    /**
     * Starts the first task of the container that is not done yet; tasks done in advance are done
     * when their turn comes. A container with every task done is done.
     */
    private void continueContainer(TaskContainer container, List<Runnable> afterwards) {
        // For example, with tasks [COMPLETED, COMPLETED_IN_ADVANCE, PLANNED], the second becomes
        // COMPLETED, the third is started and the method returns. A pending or in-progress task
        // stops the walk with nothing changed.
        for (Task task : container.getTasks()) {
            if (task.isDoneInAdvance()) {
                task.setStatus(task.getStatus() == TaskStatus.COMPLETED_IN_ADVANCE ? TaskStatus.COMPLETED : TaskStatus.SKIPPED);
            } else if (task.isPlanned()) {
                startTask(task, afterwards);
                return;
            } else if (!task.isDone()) {
                return;
            }
        }
        // A finished group is finished like a task, so finish continues the group's own container
        // in turn. This climbs until a phase completes or a task starts.
        if (container instanceof TaskGroup) {
            finish((TaskGroup) container, TaskStatus.COMPLETED, afterwards);
        } else {
            Phase phase = (Phase) container;
            phase.setStatus(PhaseStatus.COMPLETED);
            phase.setEndDate(new Date());
            Release release = phase.getRelease();
            // The next phase is the first planned one in release order. With none left, the
            // release is completed.
            Phase next = release.getPhases().stream().filter(Phase::isPlanned).findFirst().orElse(null);
            if (next != null) {
                next.setStatus(PhaseStatus.IN_PROGRESS);
                next.setStartDate(new Date());
                continueContainer(next, afterwards);
            } else {
                release.setStatus(ReleaseStatus.COMPLETED);
                release.setEndDate(new Date());
                // After the release is stored, every release holding a dependency that targets
                // this release's id rechecks all its gates under its own lock.
                afterwards.add(() -> dependencyPersistence.findReleaseIdsByTargetId(release.getId()).forEach(this::completeGatesIfReady));
            }
        }
    }

    /**
     * A task whose scheduled start date is to come, or that delays during a blackout that is on,
     * waits as pending.
     */
    private void startTask(Task task, List<Runnable> afterwards) {
        Date now = new Date();
        // For example, a start scheduled one hour ahead makes the task PENDING and queues a
        // one-shot timer of 3,600,000 ms that calls startIfPending. A null or past scheduled date
        // falls through to the blackout check.
        if (task.isWaitForScheduledStartDate() && task.getScheduledStartDate() != null && task.getScheduledStartDate().after(now)) {
            task.setStatus(TaskStatus.PENDING);
            afterwards.add(() -> actorSystem.getExecutor().schedule(() -> startIfPending(task.getId()),
                    task.getScheduledStartDate().getTime() - now.getTime(), TimeUnit.MILLISECONDS));
        } else if (task.isDelayDuringBlackout() && calendarService.isInBlackout(now)) {
            // No timer is queued for a blackout. The task stays PENDING, marked as postponed with
            // its delay count raised.
            task.setStatus(TaskStatus.PENDING);
            task.setPostponedDueToBlackout(true);
            task.setDelayedCount(task.getDelayedCount() + 1);
        } else {
            execute(task, afterwards);
        }
    }

    private void startIfPending(String taskId) {
        inRelease(Ids.releaseIdFrom(taskId), (release, afterwards) -> {
            Task task = release.getTask(taskId);
            // If the task was started or ended while the timer waited, the timer does nothing.
            // Otherwise startTask checks the scheduled date and the blackout again.
            if (task.getStatus() == TaskStatus.PENDING) {
                startTask(task, afterwards);
            }
            return task;
        });
    }

    /**
     * A user input task with variables without a value waits for its input.
     */
    private void execute(Task task, List<Runnable> afterwards) {
        // The blackout flag is cleared and the start date set even when the task goes on to wait
        // for input.
        task.setPostponedDueToBlackout(false);
        task.setStartDate(new Date());
        if (task instanceof UserInputTask && task.getInputVariables().stream().anyMatch(Variable::isValueEmpty)) {
            task.setStatus(TaskStatus.WAITING_FOR_INPUT);
            return;
        }
        task.setStatus(TaskStatus.IN_PROGRESS);
        // A group starts its own first task, and a gate resolves its variable targets and may
        // complete at once. An automated task gets a new random execution id, and its executor is
        // queued. Other tasks stay IN_PROGRESS until someone ends them.
        if (task instanceof TaskGroup) {
            continueContainer((TaskGroup) task, afterwards);
        } else if (task.isGate()) {
            resolveVariableTargets((GateTask) task);
            completeGateIfReady((GateTask) task, afterwards);
        } else if (task.isAutomated()) {
            task.setExecutionId(UUID.randomUUID().toString());
            afterwards.add(() -> executorFor(task).run(task));
        }
    }

    private boolean completeGateIfReady(GateTask gate, List<Runnable> afterwards) {
        // The gate must be in progress, so a planned gate never completes when its conditions or
        // dependencies change. A dependency with a null target counts as not done, since isDone
        // returns false for null.
        boolean ready = gate.isInProgress() && gate.areAllConditionsChecked()
                && gate.getDependencies().stream().allMatch(dependency -> isDone(dependency.getTarget()));
        if (ready) {
            finish(gate, TaskStatus.COMPLETED, afterwards);
        }
        return ready;
    }

    /**
     * Dependencies on a variable such as ${release} depend on the item that the variable's value
     * names once the gate starts.
     */
    private void resolveVariableTargets(GateTask gate) {
        for (Dependency dependency : gate.getDependencies()) {
            // Only dependencies without a target whose id contains a variable are rewritten with
            // the release's string variable values and stored.
            if (dependency.getTarget() == null && VariableHelper.containsVariables(dependency.getTargetId())) {
                dependency.setTargetId(VariableHelper.replaceAll(dependency.getTargetId(), gate.getRelease().getAllStringVariableValues(), new HashSet<>(), false));
                dependencyRepository.update(gate.getRelease(), dependency);
            }
        }
    }

    private void completeGatesIfReady(String releaseId) {
        inRelease(releaseId, (release, afterwards) -> {
            // Every gate of the release is checked, and completeGateIfReady skips those not in
            // progress.
            release.getAllGates().forEach(gate -> completeGateIfReady(gate, afterwards));
            return null;
        });
    }

    private static boolean isDone(PlanItem target) {
        // A release or phase counts as done only when COMPLETED. A task counts by its own isDone.
        // Any other item, or null, is not done.
        if (target instanceof Release) {
            return ((Release) target).getStatus() == ReleaseStatus.COMPLETED;
        }
        if (target instanceof Phase) {
            return ((Phase) target).getStatus() == PhaseStatus.COMPLETED;
        }
        return target instanceof Task && ((Task) target).isDone();
    }

    private static void resumeIfNoneFailed(Release release) {
        // A single failed task anywhere in the release keeps its phases and the release failed.
        if (release.getAllTasks().stream().noneMatch(task -> task.getStatus() == TaskStatus.FAILED)) {
            release.getPhases().stream().filter(phase -> phase.getStatus() == PhaseStatus.FAILED).forEach(phase -> phase.setStatus(PhaseStatus.IN_PROGRESS));
            if (release.getStatus() == ReleaseStatus.FAILED) {
                release.setStatus(ReleaseStatus.IN_PROGRESS);
            }
        }
    }

    private static Phase phaseOf(Task task) {
        TaskContainer container = task.getContainer();
        // Recurses through nested task groups until the container is not a task, which is then
        // taken to be a phase.
        return container instanceof Task ? phaseOf((Task) container) : (Phase) container;
    }

    private static void addToContainer(TaskContainer container, Task task, int position) {
        // List.add throws IndexOutOfBoundsException for a position below 0 or above the task
        // count.
        container.getTasks().add(position, task);
        container.linkTasks();
    }

    private static TaskContainer findContainer(Release release, String containerId) {
        // A phase id is looked up among the release's phases. Any other id must name a task that
        // can hold tasks.
        if (Ids.isPhaseId(containerId)) {
            return release.getPhases().stream().filter(phase -> containerId.equals(phase.getId())).findFirst()
                    .orElseThrow(() -> new NotFoundException("Phase [%s] not found in release [%s]", containerId, release.getId()));
        }
        Task task = release.getTask(containerId);
        checkArgument(task instanceof TaskContainer, "Task '%s' can't hold tasks", task.getTitle());
        return (TaskContainer) task;
    }

    private static GateTask findGate(Release release, String gateId) {
        Task task = release.getTask(gateId);
        checkArgument(task.isGate(), "Task '%s' is not a gate", task.getTitle());
        return (GateTask) task;
    }

    private static GateCondition findCondition(GateTask gate, String conditionId) {
        return gate.getConditions().stream().filter(condition -> conditionId.equals(condition.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Condition [%s] not found", conditionId));
    }

    /**
     * The updater of the most specific task class that the class is of.
     */
    private TaskUpdater updaterFor(Class<? extends Task> taskClass) {
        // Only updaters whose class is the given class or a supertype of it match, and the reduce
        // keeps the most specific one. For example, with updaters for Task and GateTask and the
        // class GateTask, GateTask's wins. get throws NoSuchElementException when none matches.
        return taskUpdaters.stream().filter(updater -> updater.getTaskClass().isAssignableFrom(taskClass))
                .reduce((one, other) -> one.getTaskClass().isAssignableFrom(other.getTaskClass()) ? other : one).get();
    }

    @SuppressWarnings("unchecked")
    private BaseScriptTaskExecutor<Task> executorFor(Task task) {
        // Returns the first executor in list order whose task class the task is an instance of.
        // Unlike updaterFor, it does not look for the most specific executor.
        return (BaseScriptTaskExecutor<Task>) taskExecutors.stream().filter(executor -> executor.getTaskClass().isInstance(task)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No executor for task " + task.getId()));
    }
}
