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
    private final List<PhaseEvent> events = new ArrayList<>();

    @Handler
    public void onPhaseEvent(PhaseEvent event) {
        events.add(event);
    }

    @Test
    public void S13_phasesAreCreatedUpdatedDeletedCopiedDuplicatedMovedAndRestarted() {
        TestServer.bean(XLReleaseEventBus.class).register(this);
        String id = storeRunningRelease();

        Phase last = phases.create(id);
        Phase verify = phases.create(id, newPhase().withTitle("Verify").build(), 2);
        assertThrows(IllegalArgumentException.class, () -> phases.create(id, null, 1));
        assertThrows(IllegalArgumentException.class, () -> phases.create(id, null, 5));
        assertEquals("Verify all", phases.update(verify.getId(), newPhase().withTitle("Verify all").build()).getTitle());
        assertThrows(IllegalArgumentException.class, () -> phases.update(id + "/Phase1", newPhase().build()));
        assertThrows(IllegalArgumentException.class, () -> phases.update(id + "/Phase2", newPhase().withScheduledStartDate(new Date()).build()));
        assertThrows(IllegalArgumentException.class, () -> phases.delete(id + "/Phase2"));
        phases.delete(last.getId());
        assertEquals("Verify all (copy)", phases.copyPhase(releases.findById(id), verify.getId(), 3).getTitle());
        Phase duplicate = phases.duplicatePhase(releases.findById(id), verify.getId());
        MovementIndexes indexes = new MovementIndexes();
        indexes.setOriginIndex(2);
        indexes.setTargetIndex(4);
        phases.movePhase(releases.findById(id), indexes);
        assertEquals(List.of(duplicate.getId(), verify.getId()), List.of(phaseIds(id).get(2), phaseIds(id).get(4)));
        assertEquals("Verify all (copy)", phases.getTitle(phaseIds(id).get(3)));
        assertEquals("Created Created Updated Deleted Copied Duplicated Moved", events.stream()
                .map(event -> event.getClass().getSimpleName().replaceAll("Phase|Event", "")).collect(Collectors.joining(" ")));

        TestServer.bean(ReleaseActorService.class).failTaskManually(id + "/Phase2/Task1", null);
        Release restarted = phases.restartPhases(id, id + "/Phase1", id + "/Phase1/Task2", PhaseVersion.LATEST, true);
        Phase copy = restarted.getPhase(2);
        assertEquals(List.of(ReleaseStatus.IN_PROGRESS, PhaseStatus.ABORTED, PhaseStatus.IN_PROGRESS, id + "/Phase1"),
                List.of(restarted.getStatus(), restarted.getPhase(1).getStatus(), copy.getStatus(), copy.getOriginId()));
        assertEquals(List.of(TaskStatus.SKIPPED, TaskStatus.IN_PROGRESS), statuses(copy));
        assertEquals("Deploy", restarted.getPhase(3).getTitle());
    }

    private String storeRunningRelease() {
        String id = "Applications/Release" + UUID.randomUUID().toString().replace("-", "");
        Task started = newTask().withId(id + "/Phase2/Task1").withTitle("Deploy").build();
        started.setStatus(TaskStatus.IN_PROGRESS);
        Release release = newRelease().withId(id).withTitle("Phases").withStatus(ReleaseStatus.IN_PROGRESS).withPhases(
                newPhase().withId(id + "/Phase1").withTitle("Build").withStatus(PhaseStatus.COMPLETED).withTasks(
                        newTask().withId(id + "/Phase1/Task1").withTitle("Compile").build(),
                        newTask().withId(id + "/Phase1/Task2").withTitle("Test").build()).build(),
                newPhase().withId(id + "/Phase2").withTitle("Deploy").withStatus(PhaseStatus.IN_PROGRESS).withTasks(started).build()).build();
        release.getAllTasks().stream().filter(Task::isPlanned).forEach(task -> task.setStatus(TaskStatus.COMPLETED));
        releases.create(release, null);
        return id;
    }

    private List<String> phaseIds(String releaseId) {
        return releases.findById(releaseId).getPhases().stream().map(Phase::getId).collect(Collectors.toList());
    }

    private static List<TaskStatus> statuses(Phase phase) {
        return phase.getTasks().stream().map(Task::getStatus).collect(Collectors.toList());
    }
}
