/*
 * Builds the variable views that a script runs with and turns what the script left behind into
 * update operations. Before a run, the initial methods take decrypted snapshots keyed by variable
 * key, and releaseVariables and globalVariables give the plain key-to-value maps the script sees.
 * After the run, the detect methods compare the script's values with those snapshots, and the
 * process methods apply the resulting operation to the release or to the global store and publish
 * it on the event bus.
 */
package com.torrotro.xlrelease.script;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.ReleaseVariablesUpdateOperation;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.events.XLReleaseOperations;
import com.torrotro.xlrelease.repository.CiCloneHelper;
import com.torrotro.xlrelease.script.DefaultScriptService.ScriptTaskResults;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.VariableService;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Release and global variables as scripts see them, and the changes that a script made to them.
 */
public class ScriptVariables {

    private final VariableService variableService;
    private final PasswordEncrypter passwordEncrypter;
    private final CiIdService ciIdService;
    private final XLReleaseEventBus eventBus;

    public ScriptVariables(VariableService variableService, PasswordEncrypter passwordEncrypter, CiIdService ciIdService, XLReleaseEventBus eventBus) {
        this.variableService = variableService;
        this.passwordEncrypter = passwordEncrypter;
        this.ciIdService = ciIdService;
        this.eventBus = eventBus;
    }

    /**
     * Copies of the release's variables by key, password values decrypted as the script sees them.
     */
    public Map<String, Variable> initialReleaseVariables(Release release) {
        return snapshot(release.getVariables());
    }

    public Map<String, Variable> initialGlobalVariables() {
        return snapshot(variableService.findGlobalVariablesOrEmpty().getVariables());
    }

    public Map<String, Object> releaseVariables(Release release) {
        return values(release.getVariables());
    }

    public Map<String, Object> globalVariables() {
        return values(variableService.findGlobalVariablesOrEmpty().getVariables());
    }

    public VariablesChanges detectReleaseVariablesChanges(Task task, ScriptTaskResults results) {
        // The script's values are compared with the snapshot held in the results, while the
        // operation is built from the release's current variable list.
        return detectChanges(results.getReleaseVariables(), results.getInitialReleaseVariables(), task.getRelease().getVariables());
    }

    public VariablesChanges detectGlobalVariablesChanges(Task task, ScriptTaskResults results) {
        // The base list is read from the variable service again here, so the operation starts from
        // the global variables as they are stored when changes are detected.
        return detectChanges(results.getGlobalVariables(), results.getInitialGlobalVariables(), variableService.findGlobalVariablesOrEmpty().getVariables());
    }

    /**
     * Sets the changed variables on the release, new ones with ids, and publishes the operations.
     */
    public void processReleaseVariablesChanges(Release release, VariablesChanges changes) {
        for (XLReleaseOperation operation : changes.operations) {
            // Each operation replaces the release's whole variable list with its updated copies,
            // and the ids are fixed up against the release id after every replacement.
            release.setVariables(((ReleaseVariablesUpdateOperation) operation).getUpdated());
            VariablePersistenceHelper.fixUpVariableIds(release.getId(), release.getVariables(), ciIdService);
        }
        // Events are published only after every operation has been applied to the release.
        XLReleaseOperations.publishEvents(changes.operations, eventBus);
    }

    /**
     * Stores the global variables that the script added or changed, and publishes the operations.
     */
    public void processGlobalVariablesChanges(VariablesChanges changes) {
        for (XLReleaseOperation operation : changes.operations) {
            ReleaseVariablesUpdateOperation update = (ReleaseVariablesUpdateOperation) operation;
            // The variables as they were before the script, by key, for looking up each updated
            // variable's previous value.
            Map<String, Variable> original = byKey(update.getOriginal());
            for (Variable variable : update.getUpdated()) {
                // A null id marks a variable that is not yet stored, so it is added rather than
                // updated.
                if (variable.getId() == null) {
                    variableService.addGlobalVariable(variable);
                } else if (!Objects.equals(original.get(variable.getKey()).getValue(), variable.getValue())) {
                    variableService.updateGlobalVariable(variable);
                }
            }
        }
        XLReleaseOperations.publishEvents(changes.operations, eventBus);
    }

    /**
     * One operation from the variables as they are to copies with the values that the script
     * changed or added; none when the script changed nothing.
     */
    private VariablesChanges detectChanges(Map<String, Object> values, Map<String, Variable> initial, List<Variable> variables) {
        Map<String, Object> changed = new HashMap<>();
        values.forEach((key, value) -> {
            // A key counts as changed when the snapshot lacks it or holds a different value. For
            // example, snapshot {a=1, b=2} and script values {a=1, b=3, c=4} give changed {b=3,
            // c=4}. Password values in the snapshot are decrypted, so a password the script did
            // not touch compares as equal.
            if (!initial.containsKey(key) || !Objects.equals(initial.get(key).getValue(), value)) {
                changed.put(key, value);
            }
        });
        // An empty operation list means the process loops apply nothing when the script changed
        // nothing.
        if (changed.isEmpty()) {
            return new VariablesChanges(List.of());
        }
        // Two separate clone lists are made: original keeps the values from before the change, and
        // the holder's copies receive the new values, so the operation carries both states.
        List<Variable> original = CiCloneHelper.cloneCis(variables);
        // A throwaway Release is used only to apply the changed values to the copies through
        // setVariableValues.
        Release holder = new Release();
        holder.setVariables(CiCloneHelper.cloneCis(variables));
        holder.setVariableValues(changed);
        return new VariablesChanges(List.of(new ReleaseVariablesUpdateOperation(original, holder.getVariables(), true)));
    }

    private Map<String, Variable> snapshot(List<Variable> variables) {
        List<Variable> copies = CiCloneHelper.cloneCis(variables);
        // Password values are decrypted on the list returned by cloneCis, not on the list passed
        // in; the cast expects a password variable to hold a String.
        copies.stream().filter(Variable::isPassword).forEach(variable -> variable.setUntypedValue(passwordEncrypter.ensureDecrypted((String) variable.getValue())));
        return byKey(copies);
    }

    private Map<String, Object> values(List<Variable> variables) {
        Map<String, Object> values = new HashMap<>();
        // The script gets decrypted values, the same form the snapshots are compared in.
        snapshot(variables).forEach((key, variable) -> values.put(key, variable.getValue()));
        return values;
    }

    private static Map<String, Variable> byKey(List<Variable> variables) {
        // LinkedHashMap keeps the order of the list; for a repeated key, the last variable wins.
        Map<String, Variable> byKey = new LinkedHashMap<>();
        variables.forEach(variable -> byKey.put(variable.getKey(), variable));
        return byKey;
    }

    /**
     * The operations that apply the variable changes a script made.
     */
    public static class VariablesChanges {
        /**
         * Either empty or holding one ReleaseVariablesUpdateOperation, the type that the process
         * methods cast to.
         */
        public final List<XLReleaseOperation> operations;

        public VariablesChanges(List<XLReleaseOperation> operations) {
            this.operations = operations;
        }
    }
}
