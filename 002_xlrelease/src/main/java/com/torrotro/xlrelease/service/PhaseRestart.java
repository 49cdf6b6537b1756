/*
 * Restarts a release from an earlier phase by inserting copies of phases right after the current
 * one. restartPhases hands the work to ReleaseActorService and then reloads the release. restart
 * changes a given release object step by step: it checks the release, finds the versions of the
 * phase that have run, and clones each phase from the chosen version up to the current one. It
 * then aborts the current phase if it is active, and skips the tasks before the restart task in
 * the first copy. Copies share an origin id with the phase they were made from.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.actors.ReleaseActorService;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.TaskContainer;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.domain.status.TaskStatus;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;
import static com.torrotro.xlrelease.repository.CiHelper.eraseTokens;
import static com.torrotro.xlrelease.repository.CiHelper.rewriteWithNewId;

@Component
public class PhaseRestart {
    private SqlReleaseRepository releaseRepository;
    private CiIdService ciIdService;
    private ReleaseActorService releaseActorService;

    @Autowired
    public PhaseRestart(SqlReleaseRepository releaseRepository, CiIdService ciIdService, @Lazy ReleaseActorService releaseActorService) {
        this.releaseRepository = releaseRepository;
        this.ciIdService = ciIdService;
        this.releaseActorService = releaseActorService;
    }

    /**
     * Restarts the release from the given phase and task, on the phase version that is asked for.
     */
    public Release restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        // Returns the release as it is loaded from the repository once the actor call has
        // returned.
        releaseActorService.restartPhase(releaseId, phaseId, taskId, phaseVersion, resumeRelease);
        return releaseRepository.findById(releaseId);
    }

    /**
     * Copies the phases from the asked version of the phase to the current one after the current
     * one, which is aborted, and returns the first copy, where the tasks before the given one are
     * skipped. Without resuming, the release is paused.
     */
    public Phase restart(Release release, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        String releaseId = release.getId();
        checkArgument(release.isUpdatable() && !release.isTemplate(), "Can't restart phases of release '%s' because it is %s.", release.getTitle(), release.getStatus());
        List<Phase> phases = release.getPhases();
        // All versions of a phase share one origin: that is the origin id of a copy, or the id of
        // a phase that was never copied.
        String originId = originOf(phases.stream().filter(p -> p.getId().equals(phaseId)).findFirst()
                .orElseThrow(() -> new NotFoundException("Phase [%s] not found in release [%s]", phaseId, releaseId)));
        // Only the versions up to the current phase, the last one that has started, count
        int current = (int) phases.stream().filter(p -> !p.isPlanned()).count() - 1;
        // Example: with phases A, A2 and B, where A2 is a copy of A and all three have started,
        // current is 2 and A and A2 are both versions of A. Planned phases after current are
        // ignored even when they share the origin.
        List<Phase> versions = phases.subList(0, current + 1).stream().filter(p -> originId.equals(originOf(p))).collect(Collectors.toList());
        checkArgument(!versions.isEmpty(), "Can't restart phase [%s] because it has not started yet.", phaseId);
        // ORIGINAL starts from the first version and any other choice from the latest; in the
        // example, ORIGINAL gives from 0 and any other choice gives from 1.
        int from = phases.indexOf(phaseVersion == PhaseVersion.ORIGINAL ? versions.get(0) : versions.get(versions.size() - 1));

        for (int i = from; i <= current; i++) {
            Phase copy = cloneCi(phases.get(i));
            copy.resetToPlanned();
            eraseTokens(copy);
            rewriteWithNewId(copy, ciIdService.getUniqueId(Type.valueOf(Phase.class), releaseId));
            // Each copy keeps the origin of its source, so copies of copies stay versions of the
            // same phase.
            copy.setOriginId(originOf(phases.get(i)));
            // current + 1 + i - from puts the copies right after the current phase, in their
            // original order. In the example with from 1, the copies of A2 and B go to positions 3
            // and 4.
            release.addPhase(copy, current + 1 + i - from);
        }
        Phase currentPhase = phases.get(current);
        // The current phase and its active tasks are aborted only when the phase is active;
        // otherwise the phase is left as it is.
        if (currentPhase.isActive()) {
            currentPhase.getAllTasks().stream().filter(Task::isActive).forEach(task -> task.setStatus(TaskStatus.ABORTED));
            currentPhase.setStatus(PhaseStatus.ABORTED);
            currentPhase.setEndDate(new Date());
        }

        Phase restarted = phases.get(current + 1);
        // The task id is moved onto the restarted phase by keeping everything after the release
        // and phase segments. For example, release R, task R/P1/T2 and copy R/P5 give R/P5/T2.
        Task restartTask = release.getTask(restarted.getId() + taskId.substring(taskId.indexOf("/", releaseId.length() + 1)));
        // Tasks are visited in getAllTasks order until the restart task is reached. Containers
        // that hold it are left alone so they can still run it, and every other earlier task is
        // skipped.
        for (Task task : restarted.getAllTasks()) {
            if (task == restartTask) {
                break;
            }
            if (!(task instanceof TaskContainer && ((TaskContainer) task).getAllTasks().contains(restartTask))) {
                task.setStatus(TaskStatus.SKIPPED);
            }
        }
        // Without resume the release is paused, so nothing runs until it is resumed.
        release.setStatus(resumeRelease ? ReleaseStatus.IN_PROGRESS : ReleaseStatus.PAUSED);
        return restarted;
    }

    private static String originOf(Phase phase) {
        return phase.getOriginId() != null ? phase.getOriginId() : phase.getId();
    }
}
