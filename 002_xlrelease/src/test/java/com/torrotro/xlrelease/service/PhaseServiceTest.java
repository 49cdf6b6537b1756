/*
 * Drives PhaseService through one stored release and records the phase events it publishes. The
 * test registers itself on the event bus, so onPhaseEvent collects one short name per event, and
 * the list is compared with the order of operations. The setup stores an in-progress release with
 * a completed Build phase and a Deploy phase whose task is then failed, so the restarts have a
 * failed release to start from.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.events.PhaseEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.views.MovementIndexes;
import net.engio.mbassy.listener.Handler;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class PhaseServiceTest {

    private final PhaseService phases = TestServer.bean(PhaseService.class);
    private final SqlReleaseRepository releases = TestServer.bean(SqlReleaseRepository.class);
    private final ReleaseActorService actors = TestServer.bean(ReleaseActorService.class);
    /**
     * Filled by onPhaseEvent once the test registers this instance on the bus; it holds only
     * events published after that point.
     */
    private final List<String> events = new ArrayList<>();

    @Handler
    public void onPhaseEvent(PhaseEvent event) {
        // Removes every Phase and Event from the class's simple name, so a class named
        // PhaseCreatedEvent would be recorded as Created.
        events.add(event.getClass().getSimpleName().replaceAll("Phase|Event", ""));
    }

    @Test
    public void S13_phasesAreCreatedUpdatedDeletedCopiedDuplicatedMovedAndRestarted() {
        TestServer.bean(XLReleaseEventBus.class).register(this);
        String id = "Applications/Release" + UUID.randomUUID().toString().replace("-", "");
        Release release = newRelease().withId(id).withTitle("Phases").withStatus(ReleaseStatus.IN_PROGRESS).withPhases(
                newPhase().withId(id + "/Phase1").withTitle("Build").withStatus(PhaseStatus.COMPLETED).withTasks(
                        newTask().withId(id + "/Phase1/Task1").build(), newTask().withId(id + "/Phase1/Task2").build()).build(),
                newPhase().withId(id + "/Phase2").withTitle("Deploy").withStatus(PhaseStatus.IN_PROGRESS).withTasks(
                        newTask().withId(id + "/Phase2/Task1").build()).build()).build();
        release.getAllTasks().forEach(task -> task.setStatus(TaskStatus.COMPLETED));
        // All tasks are completed first, then Deploy's task is set back to IN_PROGRESS so that
        // failTaskManually can fail it.
        release.getPhase(1).getTasks().get(0).setStatus(TaskStatus.IN_PROGRESS);
        releases.create(release, null);
        actors.failTaskManually(id + "/Phase2/Task1", null);

        // The first phase made here is later deleted through its id; the second, Verify, is placed
        // at index 2, right after Build and Deploy.
        Phase last = phases.create(id);
        Phase verify = phases.create(id, newPhase().withTitle("Verify").build(), 2);
        // Indexes 1 and 5 are both expected to be refused; with four phases, 5 is past the end.
        assertThrows(IllegalArgumentException.class, () -> phases.create(id, null, 1));
        assertThrows(IllegalArgumentException.class, () -> phases.create(id, null, 5));
        phases.update(verify.getId(), newPhase().withTitle("Check").build());
        // Changing the completed Build phase, giving the in-progress Deploy phase a scheduled
        // start date and deleting Deploy are each expected to be refused.
        assertThrows(IllegalArgumentException.class, () -> phases.update(id + "/Phase1", newPhase().build()));
        assertThrows(IllegalArgumentException.class, () -> phases.update(id + "/Phase2", newPhase().withScheduledStartDate(new Date()).build()));
        assertThrows(IllegalArgumentException.class, () -> phases.delete(id + "/Phase2"));
        phases.delete(last.getId());
        phases.copyPhase(releases.findById(id), verify.getId(), 3);
        phases.duplicatePhase(releases.findById(id), verify.getId());
        MovementIndexes indexes = new MovementIndexes();
        indexes.setOriginIndex(2);
        indexes.setTargetIndex(4);
        phases.movePhase(releases.findById(id), indexes);
        release = releases.findById(id);
        // Moving index 2 to 4 puts the original Verify last, so the expected titles show its copy
        // keeping the title Check at index 2 and the duplicate getting Check (copy) at index 3.
        assertEquals("Check Check (copy) " + verify.getId(), release.getPhase(2).getTitle() + " " + release.getPhase(3).getTitle() + " " + release.getPhase(4).getId());
        assertEquals("[Created, Created, Updated, Deleted, Copied, Duplicated, Moved]", events.toString());

        Release restarted = phases.restartPhases(id, id + "/Phase1", id + "/Phase1/Task2", PhaseVersion.LATEST, true);
        // Restarting Build from Task2 is expected to abort Deploy, insert a running copy of Build
        // at index 2 with Task1 skipped and Task2 in progress, and put a phase titled Deploy at
        // index 3.
        assertEquals("IN_PROGRESS ABORTED IN_PROGRESS [SKIPPED, IN_PROGRESS] Deploy", restarted.getStatus() + " " + restarted.getPhase(1).getStatus()
                + " " + restarted.getPhase(2).getStatus() + " " + restarted.getPhase(2).getTasks().stream().map(Task::getStatus).collect(Collectors.toList()) + " " + restarted.getPhase(3).getTitle());

        // The original version restarts every phase since the original, the latest one only its last run
        actors.failTaskManually(restarted.getPhase(2).getTasks().get(1).getId(), null);
        restarted = phases.restartPhases(id, restarted.getPhase(2).getId(), id + "/Phase1/Task1", PhaseVersion.ORIGINAL, false);
        // The ORIGINAL restart is expected to leave the release paused with 10 phases, and the
        // LATEST restart after it to add one more phase, making 11.
        assertEquals("PAUSED PLANNED 10", restarted.getStatus() + " " + restarted.getPhase(3).getStatus() + " " + restarted.getPhases().size());
        assertEquals(11, phases.restartPhases(id, id + "/Phase1", id + "/Phase1/Task1", PhaseVersion.LATEST, true).getPhases().size());
    }
}
