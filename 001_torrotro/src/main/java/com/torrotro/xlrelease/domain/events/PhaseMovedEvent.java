/*
 * Event that a phase moved within its release, recording its index before and after the move; both
 * indexes are stored as given, with no range check here.
 */
package com.torrotro.xlrelease.domain.events;

import com.torrotro.xlrelease.domain.Phase;

public class PhaseMovedEvent extends PhaseEvent {

    private final int originIndex;
    private final int targetIndex;

    public PhaseMovedEvent(Phase phase, int originIndex, int targetIndex) {
        super(phase);
        this.originIndex = originIndex;
        this.targetIndex = targetIndex;
    }

    public int getOriginIndex() {
        return originIndex;
    }

    public int getTargetIndex() {
        return targetIndex;
    }
}
