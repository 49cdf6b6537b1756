/*
 * Abstract base of the phase events, holding the single phase each event concerns, fixed at
 * construction.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public abstract class PhaseEvent extends XLReleaseEvent {

    private final Phase phase;

    protected PhaseEvent(Phase phase) {
        this.phase = phase;
    }

    public Phase getPhase() {
        return phase;
    }
}
