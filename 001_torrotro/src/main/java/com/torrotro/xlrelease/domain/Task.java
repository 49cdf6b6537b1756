/*
 * Represents one step of a release plan, with its run status, people, notification flags, failure
 * handling and variable mapping. A task reaches its release only through its transient container,
 * which TaskContainer.linkTasks or setContainer sets, so getRelease is null until the task is
 * linked. getReferencedVariables walks every property of the task, going down into CI-valued
 * properties, to gather ${...} keys and match them against the release's variables;
 * getInputVariables narrows that to variables still without a value. fromType builds new tasks
 * from a type name, and resetToPlanned returns a task to its state before any run.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.plugin.api.reflect.PropertyDescriptor;
import com.torrotro.deployit.plugin.api.reflect.PropertyKind;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem;
import com.torrotro.xlrelease.domain.facet.Facet;
import com.torrotro.xlrelease.domain.recover.PhaseRecoverOp;
import com.torrotro.xlrelease.domain.recover.TaskRecoverOp;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.torrotro.deployit.checks.Checks.checkArgument;

public class Task extends PlanItem {

    /**
     * Starting value of maxCommentSize for each new task; setMaxCommentSize changes it per task.
     */
    public static final int DEFAULT_MAX_COMMENT_SIZE = 32768;

    /**
     * New tasks start planned, and resetToPlanned brings a task back here.
     */
    private TaskStatus status = TaskStatus.PLANNED;
    private List<Comment> comments = new ArrayList<>();
    private List<Attachment> attachments = new ArrayList<>();
    private List<Facet> facets = new ArrayList<>();
    private String owner;
    private String team;
    private List<String> tags = new ArrayList<>();
    private boolean locked;
    /**
     * Defaults to true, unlike the other flags, which start false.
     */
    private boolean waitForScheduledStartDate = true;
    private boolean delayDuringBlackout;
    private boolean postponedDueToBlackout;
    private boolean overdueNotified;
    private boolean dueSoonNotified;
    private boolean checkAttributes;
    private String precondition;
    private String failureHandler;
    private boolean taskFailureHandlerEnabled;
    private TaskRecoverOp taskRecoverOp;
    private PhaseRecoverOp phaseRecoverOp;
    // Output properties of the task ("pythonScript.url") mapped to the variables ("${url}") that get their values
    private Map<String, String> variableMapping = new HashMap<>();
    /**
     * resetToPlanned sets this count to zero but leaves delayedCount below alone.
     */
    private int failuresCount;
    private int delayedCount;
    private int maxCommentSize = DEFAULT_MAX_COMMENT_SIZE;
    // Identifies the current run of the task's scripts; a new run gets a new id.
    private String executionId;
    /**
     * Transient, so it is not kept when the task is stored. It must be set again, through
     * setContainer or a container's linkTasks, after the task is read.
     */
    private transient TaskContainer container;

    /**
     * A new task of the given type. A python script type gives a custom script task that runs it.
     */
    public static Task fromType(String typeName) {
        // Python script types are checked first, so such a type becomes a CustomScriptTask holding
        // a new instance of that script and never reaches the task-type check. Any other type must
        // extend Task, or checkArgument rejects it with the type name in the message.
        Type type = Type.valueOf(typeName);
        if (type.instanceOf(Type.valueOf(PythonScript.class))) {
            CustomScriptTask task = Type.valueOf(CustomScriptTask.class).getDescriptor().newInstance(null);
            task.setPythonScript(type.getDescriptor().newInstance(null));
            return task;
        }
        checkArgument(type.instanceOf(Type.valueOf(Task.class)), "Type %s is not a task type", typeName);
        return type.getDescriptor().newInstance(null);
    }

    public TaskContainer getContainer() {
        return container;
    }

    public void setContainer(TaskContainer container) {
        this.container = container;
    }

    public Release getRelease() {
        // Null while the task has no container, for example a task made by fromType before it is
        // added to a phase or group.
        return container != null ? container.getRelease() : null;
    }

    public String getName() {
        return getTitle();
    }

    /**
     * The type that users see: the python script's type for a custom script task.
     */
    public Type getTaskType() {
        return getType();
    }

    public boolean isPlanned() {
        return status == TaskStatus.PLANNED;
    }

    public boolean isActive() {
        return status.isActive();
    }

    public boolean isInProgress() {
        return status == TaskStatus.IN_PROGRESS;
    }

    public boolean isDone() {
        return status.isDone();
    }

    public boolean isDoneInAdvance() {
        return status.isDoneInAdvance();
    }

    /**
     * Whether people may still work on the task: it is neither done nor done in advance.
     */
    public boolean isUpdatable() {
        return !status.isDone() && !status.isDoneInAdvance();
    }

    public boolean isAutomated() {
        return false;
    }

    public boolean isGate() {
        // Base answer; Release.getAllGates keeps only tasks that return true here.
        return false;
    }

    public boolean hasOwner(String username) {
        // A null owner or a null username gives false.
        return owner != null && owner.equals(username);
    }

    public boolean hasTeam() {
        // An empty team name counts as no team, the same as null.
        return team != null && !team.isEmpty();
    }

    /**
     * The failure handler applies when the task enables it and says how it recovers.
     */
    public boolean isFailureHandlerEnabled() {
        // Both parts are needed: the flag set with no recover operation, or an operation with the
        // flag off, gives false.
        return taskFailureHandlerEnabled && taskRecoverOp != null;
    }

    public void resetToPlanned() {
        // Clears the status, the dates, the failure count, the execution id and the overdue and
        // due-soon flags. Comments, owner, delayedCount and the blackout flags are kept.
        status = TaskStatus.PLANNED;
        setStartDate(null);
        setEndDate(null);
        failuresCount = 0;
        executionId = null;
        overdueNotified = false;
        dueSoonNotified = false;
    }

    /**
     * Replaces the stored comment that has the id of the original.
     */
    public void updateComment(Comment original, Comment updated) {
        // Matching goes through Comment.equals by way of indexOf. Only the first match is
        // replaced, and no match leaves the list unchanged.
        int index = comments.indexOf(original);
        if (index >= 0) {
            comments.set(index, updated);
        }
    }

    /**
     * The variables of the release that the task's properties name as ${key}.
     */
    public List<Variable> getReferencedVariables() {
        // The task must be linked to a release; otherwise getRelease returns null and the next
        // line throws NullPointerException. The result follows the order of the release's variable
        // list, not the order in which the keys appear in the task.
        Set<String> keys = new HashSet<>();
        collectVariableKeys(this, keys);
        return getRelease().getVariables().stream().filter(variable -> keys.contains(variable.getKey())).collect(Collectors.toList());
    }

    /**
     * The variables that the task uses and that still need a value.
     */
    public List<Variable> getInputVariables() {
        // UserInputTask overrides this and returns its own variable list instead.
        return getReferencedVariables().stream().filter(Variable::isValueEmpty).collect(Collectors.toList());
    }

    /**
     * Collections are scanned element by element as text, except lists and sets of CIs, which are
     * skipped. For maps only the values are scanned, never the keys.
     */
    private static void collectVariableKeys(ConfigurationItem item, Set<String> keys) {
        // Walks every property the type's descriptor declares and reads each value through that
        // descriptor.
        for (PropertyDescriptor property : item.getType().getDescriptor().getPropertyDescriptors()) {
            Object value = property.get(item);
            // A single nested CI is searched the same way, so its string properties count as
            // references of this task. A null value matches no branch and is skipped.
            if (property.getKind() == PropertyKind.CI && value != null) {
                collectVariableKeys((ConfigurationItem) value, keys);
            } else if (value instanceof String) {
                // Adds whatever keys Variable.keysIn finds in the text.
                keys.addAll(Variable.keysIn((String) value));
            } else if (value instanceof Collection && property.getKind() != PropertyKind.LIST_OF_CI && property.getKind() != PropertyKind.SET_OF_CI) {
                ((Collection<?>) value).forEach(element -> keys.addAll(Variable.keysIn(String.valueOf(element))));
            } else if (value instanceof Map) {
                ((Map<?, ?>) value).values().forEach(element -> keys.addAll(Variable.keysIn(String.valueOf(element))));
            }
        }
    }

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

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public List<Facet> getFacets() {
        return facets;
    }

    public void setFacets(List<Facet> facets) {
        this.facets = facets;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getTeam() {
        return team;
    }

    public void setTeam(String team) {
        this.team = team;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isWaitForScheduledStartDate() {
        return waitForScheduledStartDate;
    }

    public void setWaitForScheduledStartDate(boolean waitForScheduledStartDate) {
        this.waitForScheduledStartDate = waitForScheduledStartDate;
    }

    public boolean isDelayDuringBlackout() {
        return delayDuringBlackout;
    }

    public void setDelayDuringBlackout(boolean delayDuringBlackout) {
        this.delayDuringBlackout = delayDuringBlackout;
    }

    public boolean isPostponedDueToBlackout() {
        return postponedDueToBlackout;
    }

    public void setPostponedDueToBlackout(boolean postponedDueToBlackout) {
        this.postponedDueToBlackout = postponedDueToBlackout;
    }

    public boolean isOverdueNotified() {
        return overdueNotified;
    }

    public void setOverdueNotified(boolean overdueNotified) {
        this.overdueNotified = overdueNotified;
    }

    public boolean isDueSoonNotified() {
        return dueSoonNotified;
    }

    public void setDueSoonNotified(boolean dueSoonNotified) {
        this.dueSoonNotified = dueSoonNotified;
    }

    public boolean isCheckAttributes() {
        return checkAttributes;
    }

    public void setCheckAttributes(boolean checkAttributes) {
        this.checkAttributes = checkAttributes;
    }

    public String getPrecondition() {
        return precondition;
    }

    public void setPrecondition(String precondition) {
        this.precondition = precondition;
    }

    public String getFailureHandler() {
        return failureHandler;
    }

    public void setFailureHandler(String failureHandler) {
        this.failureHandler = failureHandler;
    }

    public boolean isTaskFailureHandlerEnabled() {
        return taskFailureHandlerEnabled;
    }

    public void setTaskFailureHandlerEnabled(boolean taskFailureHandlerEnabled) {
        this.taskFailureHandlerEnabled = taskFailureHandlerEnabled;
    }

    public TaskRecoverOp getTaskRecoverOp() {
        return taskRecoverOp;
    }

    public void setTaskRecoverOp(TaskRecoverOp taskRecoverOp) {
        this.taskRecoverOp = taskRecoverOp;
    }

    public PhaseRecoverOp getPhaseRecoverOp() {
        return phaseRecoverOp;
    }

    public void setPhaseRecoverOp(PhaseRecoverOp phaseRecoverOp) {
        this.phaseRecoverOp = phaseRecoverOp;
    }

    public Map<String, String> getVariableMapping() {
        return variableMapping;
    }

    public void setVariableMapping(Map<String, String> variableMapping) {
        this.variableMapping = variableMapping;
    }

    public int getFailuresCount() {
        return failuresCount;
    }

    public void setFailuresCount(int failuresCount) {
        this.failuresCount = failuresCount;
    }

    public int getDelayedCount() {
        return delayedCount;
    }

    public void setDelayedCount(int delayedCount) {
        this.delayedCount = delayedCount;
    }

    public int getMaxCommentSize() {
        return maxCommentSize;
    }

    public void setMaxCommentSize(int maxCommentSize) {
        this.maxCommentSize = maxCommentSize;
    }

    public String getExecutionId() {
        return executionId;
    }

    public void setExecutionId(String executionId) {
        this.executionId = executionId;
    }
}
