/*
 * Event that a phase was copied; it adds nothing to PhaseEvent.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseCopiedEvent extends PhaseEvent {

    public PhaseCopiedEvent(Phase phase) {
        super(phase);
    }
}
