/*
 * Event for a changed phase, keeping the phase as it was before the change.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseUpdatedEvent extends PhaseEvent {

    private final Phase original;

    public PhaseUpdatedEvent(Phase original, Phase updated) {
        // The updated phase is the one that getPhase returns.
        super(updated);
        this.original = original;
    }

    public Phase getOriginal() {
        return original;
    }
}
