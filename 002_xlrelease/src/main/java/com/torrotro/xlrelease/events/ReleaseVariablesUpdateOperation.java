/*
 * Unchanging carrier of a variables change for operation events. The lists are stored as given and
 * are not copied, so later changes to them show through the event.
 */
package com.torrotro.xlrelease.events;

import com.torrotro.xlrelease.domain.variables.Variable;

import java.util.List;

/**
 * The variables of a release before and after a change.
 */
public class ReleaseVariablesUpdateOperation implements XLReleaseOperation {

    private final List<Variable> original;
    private final List<Variable> updated;
    /**
     * Whether the change came from a script; it is fixed at construction.
     */
    private final boolean fromScript;

    public ReleaseVariablesUpdateOperation(List<Variable> original, List<Variable> updated, boolean fromScript) {
        this.original = original;
        this.updated = updated;
        this.fromScript = fromScript;
    }

    public List<Variable> getOriginal() {
        return original;
    }

    public List<Variable> getUpdated() {
        return updated;
    }

    public boolean isFromScript() {
        return fromScript;
    }
}
