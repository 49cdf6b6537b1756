/*
 * Event that a phase was duplicated; it adds nothing to PhaseEvent.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseDuplicatedEvent extends PhaseEvent {

    public PhaseDuplicatedEvent(Phase phase) {
        super(phase);
    }
}
