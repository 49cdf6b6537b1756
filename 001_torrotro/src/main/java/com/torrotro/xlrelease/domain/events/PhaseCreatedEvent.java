/*
 * Event that a phase was created; it adds nothing to PhaseEvent.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseCreatedEvent extends PhaseEvent {

    public PhaseCreatedEvent(Phase phase) {
        super(phase);
    }
}
