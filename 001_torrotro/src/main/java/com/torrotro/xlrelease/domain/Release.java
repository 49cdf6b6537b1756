/*
 * Holds a release as an object graph: an ordered list of phases whose tasks are reached through
 * each phase, plus the release's teams, variables, attachments, tags, owner and status. Task
 * queries flatten every phase through getAllTasks, which builds a new list on each call, so every
 * lookup is a linear scan. Variable writes go through variableFor, which finds a variable by its
 * normalized key or appends a new one. Links from phases, tasks and attachments back to the
 * release are not stored, so linkChildren or addPhase must run before code walks from a child up
 * to its release.
 */
package com.torrotro.xlrelease.domain;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.security.Role;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.variables.BooleanVariable;
import com.torrotro.xlrelease.domain.variables.IntegerVariable;
import com.torrotro.xlrelease.domain.variables.ListStringVariable;
import com.torrotro.xlrelease.domain.variables.MapStringStringVariable;
import com.torrotro.xlrelease.domain.variables.PasswordStringVariable;
import com.torrotro.xlrelease.domain.variables.StringVariable;
import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import static com.torrotro.deployit.checks.Checks.checkArgument;

public class Release extends PlanItem {

    /**
     * New releases start planned; isTemplate reports a release as a template only while its status
     * is TEMPLATE.
     */
    private ReleaseStatus status = ReleaseStatus.PLANNED;
    private List<String> tags = new ArrayList<>();
    private List<Phase> phases = new ArrayList<>();
    private List<Team> teams = new ArrayList<>();
    private List<Variable> variables = new ArrayList<>();
    private List<Attachment> attachments = new ArrayList<>();
    private String owner;
    // The user that the release's scripts run as
    private String scriptUsername;
    private String scriptUserPassword;
    // Set on releases read from the archive; not stored with the release.
    private transient boolean archived;

    public boolean isTemplate() {
        return status == ReleaseStatus.TEMPLATE;
    }

    /**
     * A release can be changed until it is completed or aborted.
     */
    public boolean isUpdatable() {
        return !status.isDone();
    }

    /**
     * A null owner or a null username gives false.
     */
    public boolean hasOwner(String username) {
        return owner != null && owner.equals(username);
    }

    /**
     * Sets the references that are not stored (a phase's release, a task's container, ...), e.g.
     * after the release was read.
     */
    public void linkChildren() {
        // Each phase gets its release before linkTasks sets the containers of its tasks, so that
        // Task.getRelease, which asks the container, can reach this release.
        for (Phase phase : phases) {
            phase.setRelease(this);
            phase.linkTasks();
        }
        for (Task task : getAllTasks()) {
            if (task instanceof CustomScriptTask) {
                ((CustomScriptTask) task).setPythonScript(((CustomScriptTask) task).getPythonScript());
            }
        }
        attachments.forEach(attachment -> attachment.setRelease(this));
        variables.forEach(variable -> variable.setValueProvider(variable.getValueProvider()));
    }

    // Phases

    public Phase getPhase(int index) {
        return phases.get(index);
    }

    /**
     * Later phases shift down one. A position outside 0..size throws IndexOutOfBoundsException
     * from the list before the phase is linked, so the release is left unchanged.
     */
    public void addPhase(Phase phase, int position) {
        phases.add(position, phase);
        phase.setRelease(this);
        phase.linkTasks();
    }

    /**
     * Inserts right after the phase with phaseId. With phases [A,B,C] and B's id, the new phase
     * lands at index 2. An unknown id throws NotFoundException and adds nothing.
     */
    public void addBelow(String phaseId, Phase phase) {
        addPhase(phase, indexOfPhase(phaseId) + 1);
    }

    public void deletePhase(Phase phase) {
        phases.remove(phase);
    }

    /**
     * Moves a phase to another index. Only planned phases move: the phase itself and every phase
     * that it passes.
     */
    public Phase movePhase(int originIndex, int targetIndex) {
        // Both indexes must name existing phases. targetIndex is the phase's index after the move,
        // not an insertion point counted before the removal.
        checkArgument(originIndex >= 0 && originIndex < phases.size() && targetIndex >= 0 && targetIndex < phases.size(),
                "Can't move a phase from %s to %s in a release of %s phases", originIndex, targetIndex, phases.size());
        // Every phase from the lower to the higher index, both ends included, must be planned. A
        // single unplanned phase in that range rejects the move before the list changes.
        for (int i = Math.min(originIndex, targetIndex); i <= Math.max(originIndex, targetIndex); i++) {
            checkArgument(phases.get(i).isPlanned(), "Can't move phase '%s' because phase '%s' is not planned", phases.get(originIndex).getTitle(), phases.get(i).getTitle());
        }
        // The move removes the phase and then inserts it. In [A,B,C,D], moving 3 to 1 gives
        // [A,D,B,C]. Moving 1 to 3 gives [A,C,D,B], because the removal shifts the later phases up
        // one.
        Phase phase = phases.remove(originIndex);
        phases.add(targetIndex, phase);
        return phase;
    }

    /**
     * Ids are compared with phaseId.equals, so a null phaseId throws NullPointerException as soon
     * as there is a phase; with no phases, NotFoundException is thrown.
     */
    private int indexOfPhase(String phaseId) {
        for (int i = 0; i < phases.size(); i++) {
            if (phaseId.equals(phases.get(i).getId())) {
                return i;
            }
        }
        throw new NotFoundException("Phase [%s] not found in release [%s]", phaseId, getId());
    }

    // Tasks

    /**
     * Every task of every phase, task groups included, in order.
     */
    public List<Task> getAllTasks() {
        return phases.stream().flatMap(phase -> phase.getAllTasks().stream()).collect(Collectors.toList());
    }

    /**
     * Returns the first match in getAllTasks order; throws NotFoundException when no task has the
     * id.
     */
    public Task getTask(String taskId) {
        return getAllTasks().stream().filter(task -> taskId.equals(task.getId())).findFirst()
                .orElseThrow(() -> new NotFoundException("Task [%s] not found in release [%s]", taskId, getId()));
    }

    /**
     * Filters on isGate, which Task itself answers false, then casts each remaining task to
     * GateTask.
     */
    public List<GateTask> getAllGates() {
        return getAllTasks().stream().filter(Task::isGate).map(GateTask.class::cast).collect(Collectors.toList());
    }

    public List<Task> getActiveTasks() {
        return getAllTasks().stream().filter(Task::isActive).collect(Collectors.toList());
    }

    /**
     * The tasks with the given title, in the phases with the given title, or in every phase when
     * that title is null.
     */
    public List<Task> getTasksByTitle(String phaseTitle, String taskTitle) {
        // A null phaseTitle matches every phase. taskTitle is compared with equals, so it must be
        // non-null once any task is reached.
        return phases.stream()
                .filter(phase -> phaseTitle == null || phaseTitle.equals(phase.getTitle()))
                .flatMap(phase -> phase.getAllTasks().stream())
                .filter(task -> taskTitle.equals(task.getTitle()))
                .collect(Collectors.toList());
    }

    /**
     * Tasks match by attachment id. The LinkedHashSet keeps task order and lists each task once,
     * even when it holds the attachment twice.
     */
    public Set<Task> getTasksUsingAttachment(String attachmentId) {
        return getAllTasks().stream()
                .filter(task -> task.getAttachments().stream().anyMatch(attachment -> attachmentId.equals(attachment.getId())))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    // Variables

    public Map<String, Variable> getVariablesByKeys() {
        // A later variable whose key was already seen replaces the earlier one in the map. A
        // lookup therefore finds the last variable listed with that key, kept at the position of
        // the first.
        Map<String, Variable> variablesByKeys = new LinkedHashMap<>();
        variables.forEach(variable -> variablesByKeys.put(variable.getKey(), variable));
        return variablesByKeys;
    }

    /**
     * The value of every variable that has one, passwords included, as a string, by placeholder:
     * "${name}" gives "value".
     */
    public Map<String, String> getAllStringVariableValues() {
        // Variables whose value is empty are left out. Each key is wrapped as "${key}", and each
        // value is turned to text with toString.
        Map<String, String> values = new LinkedHashMap<>();
        variables.stream().filter(variable -> !variable.isValueEmpty())
                .forEach(variable -> values.put("${" + variable.getKey() + "}", variable.getValue().toString()));
        return values;
    }

    /**
     * Sets the values by variable key ("name" or "${name}"); a variable that does not exist yet is
     * added, of the kind that fits its value, with no id.
     */
    public void setVariableValues(Map<String, Object> values) {
        // Each entry looks up the current variables again, so a variable added by one entry is
        // found by the next. {"env": "dev", "${env}": "prod"} creates one StringVariable, which
        // keeps whichever value the map's iteration writes last. An existing variable keeps its
        // kind, whatever the type of the new value.
        values.forEach((key, value) -> variableFor(key, () -> newVariable(value)).setUntypedValue(value));
    }

    /**
     * Like setVariableValues, for password variables.
     */
    public void setPasswordVariableValues(Map<String, Object> values) {
        // Only variables that do not exist yet become PasswordStringVariable. An existing variable
        // of another kind keeps its kind and just takes the value.
        values.forEach((key, value) -> variableFor(key, PasswordStringVariable::new).setUntypedValue(value));
    }

    /**
     * The key is set before the variable is appended, so a new variable never sits in the list
     * without its key.
     */
    private Variable variableFor(String keyOrPlaceholder, Supplier<Variable> variableFactory) {
        String key = Variable.keyOf(keyOrPlaceholder);
        Variable variable = getVariablesByKeys().get(key);
        if (variable == null) {
            variable = variableFactory.get();
            variable.setKey(key);
            variables.add(variable);
        }
        return variable;
    }

    /**
     * Any Number, decimals included, gives an IntegerVariable. A null value and any other type
     * fall through to StringVariable. The checks do not overlap, so their order does not change
     * the result.
     */
    private static Variable newVariable(Object value) {
        if (value instanceof Boolean) {
            return new BooleanVariable();
        } else if (value instanceof Number) {
            return new IntegerVariable();
        } else if (value instanceof Collection) {
            return new ListStringVariable();
        } else if (value instanceof Map) {
            return new MapStringStringVariable();
        }
        return new StringVariable();
    }

    // Teams

    /**
     * The permissions that the release's teams give to a user with these principals and roles; an
     * archived release keeps its teams with it.
     */
    public Set<String> getPermissions(Collection<String> principals, List<Role> roles) {
        // A team applies when any of its members is among the principals or it holds any of the
        // roles. The permissions of all such teams are merged, with duplicates dropped and
        // first-seen order kept. No teams gives an empty set.
        return teams.stream()
                .filter(team -> team.getMembers().stream().anyMatch(principals::contains) || team.hasAnyRole(roles))
                .flatMap(team -> team.getPermissions().stream())
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    public ReleaseStatus getStatus() {
        return status;
    }

    public void setStatus(ReleaseStatus status) {
        this.status = status;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }

    public List<Phase> getPhases() {
        return phases;
    }

    /**
     * Sets each phase's release but not the containers of their tasks; call linkChildren when
     * tasks must reach the release.
     */
    public void setPhases(List<Phase> phases) {
        this.phases = phases;
        phases.forEach(phase -> phase.setRelease(this));
    }

    public List<Team> getTeams() {
        return teams;
    }

    public void setTeams(List<Team> teams) {
        this.teams = teams;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public List<Attachment> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<Attachment> attachments) {
        this.attachments = attachments;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getScriptUsername() {
        return scriptUsername;
    }

    public void setScriptUsername(String scriptUsername) {
        this.scriptUsername = scriptUsername;
    }

    public String getScriptUserPassword() {
        return scriptUserPassword;
    }

    public void setScriptUserPassword(String scriptUserPassword) {
        this.scriptUserPassword = scriptUserPassword;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
    }
}
