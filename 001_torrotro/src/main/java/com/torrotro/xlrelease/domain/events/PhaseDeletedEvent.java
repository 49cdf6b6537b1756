/*
 * Event that a phase was deleted; it adds nothing to PhaseEvent.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseDeletedEvent extends PhaseEvent {

    public PhaseDeletedEvent(Phase phase) {
        super(phase);
    }
}
