/*
 * Fills one Phase through chained setters and returns it from build. Tasks are passed as varargs
 * and stored in a new list.
 */
package com.torrotro.xlrelease.builder;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.status.PhaseStatus;

import java.util.ArrayList;
import java.util.Date;

import static java.util.Arrays.asList;

public class PhaseBuilder {

    private final Phase phase = new Phase();

    public static PhaseBuilder newPhase() {
        return new PhaseBuilder();
    }

    public PhaseBuilder withId(String id) {
        phase.setId(id);
        return this;
    }

    public PhaseBuilder withTitle(String title) {
        phase.setTitle(title);
        return this;
    }

    public PhaseBuilder withDescription(String description) {
        phase.setDescription(description);
        return this;
    }

    public PhaseBuilder withTasks(Task... tasks) {
        // asList alone gives a fixed-size list, so it is copied into an ArrayList that the phase
        // can grow. Calling with no tasks gives an empty list, and setTasks also calls linkTasks
        // on the new list.
        phase.setTasks(new ArrayList<>(asList(tasks)));
        return this;
    }

    public PhaseBuilder withStatus(PhaseStatus status) {
        phase.setStatus(status);
        return this;
    }

    public PhaseBuilder withColor(String color) {
        phase.setColor(color);
        return this;
    }

    public PhaseBuilder withScheduledStartDate(Date scheduledStartDate) {
        // These date setters write the fields directly and skip the check in PlanItem.updateDates,
        // so a due date before the scheduled start is accepted here.
        phase.setScheduledStartDate(scheduledStartDate);
        return this;
    }

    public PhaseBuilder withDueDate(Date dueDate) {
        phase.setDueDate(dueDate);
        return this;
    }

    public PhaseBuilder withPlannedDuration(Integer plannedDuration) {
        // The value is in seconds, as PlanItem describes, and may be null.
        phase.setPlannedDuration(plannedDuration);
        return this;
    }

    public PhaseBuilder withRelease(Release release) {
        // Sets only the phase's own reference to its release; the release's phase list is not
        // changed by this call.
        phase.setRelease(release);
        return this;
    }

    public Phase build() {
        // Returns the same phase every time, so further setters still change it.
        return phase;
    }
}
