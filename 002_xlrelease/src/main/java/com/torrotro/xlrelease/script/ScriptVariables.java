package com.torrotro.xlrelease.script;

import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.variables.Variable;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.events.XLReleaseOperation;
import com.torrotro.xlrelease.script.DefaultScriptService.ScriptTaskResults;
import com.torrotro.xlrelease.service.CiIdService;
import com.torrotro.xlrelease.service.VariableService;

import java.util.List;
import java.util.Map;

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

    public Map<String, Variable> initialReleaseVariables(Release release) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public Map<String, Variable> initialGlobalVariables() {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public Map<String, Object> releaseVariables(Release release) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public Map<String, Object> globalVariables() {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public VariablesChanges detectReleaseVariablesChanges(Task task, ScriptTaskResults results) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public VariablesChanges detectGlobalVariablesChanges(Task task, ScriptTaskResults results) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void processReleaseVariablesChanges(Release release, VariablesChanges changes) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    public void processGlobalVariablesChanges(VariablesChanges changes) {
        throw new UnsupportedOperationException("issue [scripts]");
    }

    /**
     * The operations that apply the variable changes a script made.
     */
    public static class VariablesChanges {
        public final List<XLReleaseOperation> operations;

        public VariablesChanges(List<XLReleaseOperation> operations) {
            this.operations = operations;
        }
    }
}
