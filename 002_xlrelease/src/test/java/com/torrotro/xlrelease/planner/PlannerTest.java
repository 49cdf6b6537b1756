/*
 * Checks the planner on a release whose first phase has started and whose second is scheduled,
 * with "now" set two hours after the start. The running phase starts at T0 with a 30-minute task
 * still unfinished, so its end is pushed to now, T0+2h. The next phase is scheduled at T0+5h and
 * holds tasks of 60 and 30 minutes, so the second task starts at T0+6h and the phase is due at
 * T0+390min, a 90-minute span. The release therefore runs from T0 for 390 minutes.
 */
package com.torrotro.xlrelease.planner;

import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.junit.jupiter.api.Test;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;

class PlannerTest {

    /**
     * A fixed start time makes every expected date an exact offset from T0.
     */
    private static final DateTime T0 = new DateTime(2026, 3, 2, 9, 0);

    @Test
    void plansWhatHasNotHappenedAfterWhatHasAndNotBeforeNow() {
        Task overdue = task(1800);
        overdue.setStartDate(T0.toDate());
        Task first = task(3600);
        Task second = task(1800);
        Phase running = newPhase().withTasks(overdue).build();
        running.setStartDate(T0.toDate());
        Phase next = newPhase().withTasks(first, second).withScheduledStartDate(T0.plusHours(5).toDate()).build();
        Release release = newRelease().withStartDate(T0.toDate()).withPhases(running, next).build();

        PlannerReleaseTree tree = PlannerReleaseTree.apply(PlannerReleaseItem.transform(release));
        // The plan is computed as seen from now = T0+2h, so nothing unfinished can end before that
        // time.
        Planner.makePlan(tree, T0.plusHours(2));

        PlannerReleaseItem plannedRunning = tree.root().getPhases().get(0);
        // The 30-minute task would have ended at T0+30min, but it is still unfinished, so its end
        // moves to now.
        assertEquals(T0.plusHours(2).toDate(), plannedRunning.getAllTasks().get(0).getEndDate());
        assertEquals(T0.plusHours(2).toDate(), plannedRunning.getEndDate());
        PlannerReleaseItem plannedNext = tree.root().getPhases().get(1);
        // The scheduled start at T0+5h is later than now, so the phase starts at T0+5h and not
        // right after the running one.
        assertEquals(T0.plusHours(5).toDate(), plannedNext.getStartDate());
        assertEquals(T0.plusHours(6).toDate(), plannedNext.getAllTasks().get(1).getScheduledStartDate());
        assertEquals(T0.plusMinutes(390).toDate(), plannedNext.getDueDate());
        assertEquals(Duration.standardMinutes(90), plannedNext.getDuration());
        assertEquals(T0.toDate(), tree.root().getScheduledStartDate());
        assertEquals(Duration.standardMinutes(390), tree.root().getDuration());
    }

    /**
     * The duration is in seconds: 3600 plans a one-hour task, as the T0+6h start of the following
     * task shows.
     */
    private static Task task(int plannedDuration) {
        Task task = newTask().build();
        task.setPlannedDuration(plannedDuration);
        return task;
    }
}
