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

import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class PhaseServiceTest {

    private final PhaseService phases = TestServer.bean(PhaseService.class);
    private final SqlReleaseRepository releases = TestServer.bean(SqlReleaseRepository.class);
    private final List<String> events = new ArrayList<>();

    @Handler
    public void onPhaseEvent(PhaseEvent event) {
        events.add(event.getClass().getSimpleName());
    }

    @Test
    public void S13_phasesAreCreatedUpdatedDeletedCopiedDuplicatedMovedAndRestarted() {
        TestServer.bean(XLReleaseEventBus.class).register(this);
        String id = failedRelease();

        Phase last = phases.create(id);
        Phase verify = phases.create(id, newPhase().withTitle("Verify").build(), 2);
        assertThrows(IllegalArgumentException.class, () -> phases.create(id, null, 1));
        assertThrows(IllegalArgumentException.class, () -> phases.create(id, null, 5));
        phases.update(verify.getId(), newPhase().withTitle("Check").build());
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
        assertEquals("[Check, Check (copy), Check]", titles(releases.findById(id)).subList(2, 5).toString());
        assertEquals(verify.getId(), releases.findById(id).getPhase(4).getId());
        assertEquals(List.of("PhaseCreatedEvent", "PhaseCreatedEvent", "PhaseUpdatedEvent", "PhaseDeletedEvent", "PhaseCopiedEvent",
                "PhaseDuplicatedEvent", "PhaseMovedEvent"), events);

        Release restarted = phases.restartPhases(id, id + "/Phase1", id + "/Phase1/Task2", PhaseVersion.LATEST, true);
        assertEquals("IN_PROGRESS ABORTED IN_PROGRESS [SKIPPED, IN_PROGRESS] Deploy", restarted.getStatus() + " " + restarted.getPhase(1).getStatus()
                + " " + restarted.getPhase(2).getStatus() + " " + statuses(restarted.getPhase(2)) + " " + restarted.getPhase(3).getTitle());
    }

    @Test
    public void restartsFromTheOriginalOrTheLatestVersionOfAPhase() {
        String id = failedRelease();
        Release release = phases.restartPhases(id, id + "/Phase1", id + "/Phase1/Task1", PhaseVersion.LATEST, true);
        TestServer.bean(ReleaseActorService.class).failTaskManually(release.getPhase(2).getTasks().get(0).getId(), null);

        release = phases.restartPhases(id, release.getPhase(2).getId(), id + "/Phase1/Task1", PhaseVersion.ORIGINAL, false);
        assertEquals(List.of("Build", "Deploy", "Build", "Build", "Deploy", "Build", "Deploy"), titles(release));
        assertEquals(List.of(ReleaseStatus.PAUSED, PhaseStatus.PLANNED, id + "/Phase1"),
                List.of(release.getStatus(), release.getPhase(3).getStatus(), release.getPhase(5).getOriginId()));
        assertEquals(8, phases.restartPhases(id, id + "/Phase1", id + "/Phase1/Task1", PhaseVersion.LATEST, true).getPhases().size());
    }

    private String failedRelease() {
        String id = "Applications/Release" + UUID.randomUUID().toString().replace("-", "");
        Release release = newRelease().withId(id).withTitle("Phases").withStatus(ReleaseStatus.IN_PROGRESS).withPhases(
                newPhase().withId(id + "/Phase1").withTitle("Build").withStatus(PhaseStatus.COMPLETED).withTasks(
                        newTask().withId(id + "/Phase1/Task1").build(), newTask().withId(id + "/Phase1/Task2").build()).build(),
                newPhase().withId(id + "/Phase2").withTitle("Deploy").withStatus(PhaseStatus.IN_PROGRESS).withTasks(
                        newTask().withId(id + "/Phase2/Task1").build()).build()).build();
        release.getAllTasks().forEach(task -> task.setStatus(TaskStatus.COMPLETED));
        release.getPhase(1).getTasks().get(0).setStatus(TaskStatus.IN_PROGRESS);
        releases.create(release, null);
        TestServer.bean(ReleaseActorService.class).failTaskManually(id + "/Phase2/Task1", null);
        return id;
    }

    private static List<String> titles(Release release) {
        return release.getPhases().stream().map(Phase::getTitle).collect(java.util.stream.Collectors.toList());
    }

    private static List<TaskStatus> statuses(Phase phase) {
        return phase.getTasks().stream().map(Task::getStatus).collect(java.util.stream.Collectors.toList());
    }
}
