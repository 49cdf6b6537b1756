/*
 * Creates, edits, copies, duplicates, moves and deletes the phases of a release, and hands phase
 * restarts to PhaseRestart. Each of create, delete, update, copy, duplicate and move first changes
 * the in-memory Release or Phase, then passes the release and phase to PhaseRepository, and then
 * publishes the matching phase event with the phase it acted on. New phases get an id from
 * CiIdService under the release id and start as PLANNED. Insert positions are checked against the
 * release's current phase list, so a new phase never pushes an active or finished phase to the
 * right.
 */
package com.torrotro.xlrelease.service;

import com.codahale.metrics.annotation.Timed;
import com.google.common.base.Objects;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.xlrelease.domain.Phase;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.events.PhaseCopiedEvent;
import com.torrotro.xlrelease.domain.events.PhaseCreatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDeletedEvent;
import com.torrotro.xlrelease.domain.events.PhaseDuplicatedEvent;
import com.torrotro.xlrelease.domain.events.PhaseMovedEvent;
import com.torrotro.xlrelease.domain.events.PhaseUpdatedEvent;
import com.torrotro.xlrelease.domain.status.PhaseStatus;
import com.torrotro.xlrelease.events.XLReleaseEventBus;
import com.torrotro.xlrelease.repository.PhaseRepository;
import com.torrotro.xlrelease.repository.PhaseVersion;
import com.torrotro.xlrelease.repository.ReleaseRepository;
import com.torrotro.xlrelease.variable.VariablePersistenceHelper;
import com.torrotro.xlrelease.views.MovementIndexes;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

import static com.google.common.base.Preconditions.checkArgument;
import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.repository.CiCloneHelper.cloneCi;
import static com.torrotro.xlrelease.repository.CiHelper.eraseTokens;
import static com.torrotro.xlrelease.repository.CiHelper.rewriteWithNewId;

@Service
public class PhaseService {
    /**
     * Used when no template is given, or when the template's title is null.
     */
    public static final String DEFAULT_TITLE = "New Phase";
    private CiIdService ciIdService;
    private ReleaseRepository releaseRepository;
    private PhaseRepository phaseRepository;
    private XLReleaseEventBus eventBus;
    private PhaseRestart phaseRestart;

    @Autowired
    public PhaseService(CiIdService ciIdService, ReleaseRepository releaseRepository, PhaseRepository phaseRepository,
                        XLReleaseEventBus eventBus, PhaseRestart phaseRestart) {
        this.ciIdService = ciIdService;
        this.releaseRepository = releaseRepository;
        this.phaseRepository = phaseRepository;
        this.eventBus = eventBus;
        this.phaseRestart = phaseRestart;
    }

    @Timed
    public Phase create(String parentId) {
        Release release = releaseRepository.findById(parentId);

        // A null position skips checkPosition's checks and appends the phase after the last
        // existing one.
        Phase newPhase = buildInPosition(release, newPhase().withTitle(DEFAULT_TITLE).build(), null);
        return create(release, newPhase);
    }

    @Timed
    public Phase create(String parentId, Phase phaseTemplate, Integer position) {
        Release release = releaseRepository.findById(parentId);

        // Runs before buildInPosition because that method inserts into the release's phase list
        // straight away.
        checkPosition(release, position);
        Phase newPhase = buildInPosition(release, phaseTemplate, position);
        return create(release, newPhase);
    }

    /**
     * Validates and inserts the phase into the release just like create, but nothing is persisted
     * and no event is published.
     */
    public Phase build(Release release, Phase phaseTemplate, Integer position) {
        checkPosition(release, position);
        return buildInPosition(release, phaseTemplate, position);
    }

    /**
     * A null position means "append" and is not checked. Otherwise it must be in 0..size
     * inclusive, and any phase it would push right must be planned. Example: with 3 phases,
     * position 3 appends with no further check, while position 1 needs the phase now at index 1 to
     * be planned.
     */
    private void checkPosition(Release release, Integer position) {
        if (position != null) {
            checkArgument(position >= 0 && position <= release.getPhases().size(), "Phase index out of bounds");
            if (position < release.getPhases().size()) {
                Phase phaseAfterPosition = release.getPhases().get(position);
                checkArgument(phaseAfterPosition.isPlanned(), "Can't add a phase before a phase that is active or done");
            }
        }
    }

    private Phase buildInPosition(Release release, Phase phaseTemplate, Integer position) {
        Phase releasePhase = phaseTemplate != null ? phaseTemplate : newPhase().withTitle(DEFAULT_TITLE).build();
        // Checked before an id is requested, so a finished release consumes no new id.
        checkArgument(release.isUpdatable(), "You can't add a phase to finished release");

        // Only the title, color, description, dates and planned duration come from the template.
        // The id is always new and the status is always PLANNED, whatever the template holds.
        Phase newPhase = newPhase()
                .withId(getUniqueId(release.getId()))
                .withTitle(Optional.ofNullable(releasePhase.getTitle()).orElse(DEFAULT_TITLE))
                .withStatus(PhaseStatus.PLANNED)
                .withColor(releasePhase.getColor())
                .withDescription(releasePhase.getDescription())
                .withDueDate(releasePhase.getDueDate())
                .withPlannedDuration(releasePhase.getPlannedDuration())
                .withScheduledStartDate(releasePhase.getScheduledStartDate())
                .withRelease(release)
                .build();

        release.addPhase(newPhase, position != null ? position : release.getPhases().size());
        // Runs only after the phase has been added to the release's phase list.
        VariablePersistenceHelper.scanAndBuildNewVariables(release, newPhase, ciIdService);
        return newPhase;
    }

    /**
     * The phase returned by the repository, not the one passed in, goes into the event and back to
     * the caller.
     */
    private Phase create(Release release, Phase newPhase) {
        Phase createdPhase = phaseRepository.create(release, newPhase);
        eventBus.publish(new PhaseCreatedEvent(createdPhase));
        return createdPhase;
    }

    /**
     * Ids are generated per parent, so every phase id here is requested under its release's id.
     */
    private String getUniqueId(String parentId) {
        return ciIdService.getUniqueId(Type.valueOf(Phase.class), parentId);
    }

    @Timed
    public Phase findById(String phaseId) {
        return phaseRepository.findById(phaseId);
    }

    @Timed
    public void delete(String phaseId) {
        Phase phase = findById(phaseId);
        // Deleting a phase that has started or finished fails here, before the release or the
        // repository is touched.
        checkArgument(phase.isPlanned(), "Only planned phases can be deleted");

        Release release = phase.getRelease();
        // The phase is removed from the in-memory release before the repository delete, which
        // receives that already-changed release.
        release.deletePhase(phase);

        phaseRepository.delete(release, phase);
        eventBus.publish(new PhaseDeletedEvent(phase));
    }

    @Timed
    public Phase update(String phaseId, Phase toUpdate) {
        Phase updated = findById(phaseId);
        // Finished phases are rejected. A started phase may still be updated as long as its
        // scheduled start date does not change.
        checkArgument(updated.isUpdatable(), "The phase '%s' can't be updated because it has finished.", updated.getTitle());
        checkArgument(isScheduledStartDateUpdatable(updated, toUpdate), "The start date of '%s' can't be updated because this phase has already started.", updated.getTitle());

        // The clone is taken before any setter runs, so it keeps the state before the update; both
        // the repository and the event need it.
        Phase original = cloneCi(updated);
        // A null title keeps the current one, while an empty title is rejected. Description and
        // color are always overwritten, so a null there clears them.
        if (toUpdate.getTitle() != null) {
            checkArgument(!toUpdate.getTitle().isEmpty(), "Phase title is required.");
            updated.setTitle(toUpdate.getTitle());
        }
        updated.setDescription(toUpdate.getDescription());
        updated.setColor(toUpdate.getColor());
        updated.updateDates(toUpdate.getScheduledStartDate(), toUpdate.getDueDate(), toUpdate.getPlannedDuration());
        // The variable scan runs after the new text and dates are set, so it sees the updated
        // values.
        VariablePersistenceHelper.scanAndBuildNewVariables(updated.getRelease(), updated, ciIdService);
        Phase savedPhase = phaseRepository.update(updated.getRelease(), original, updated);
        eventBus.publish(new PhaseUpdatedEvent(original, savedPhase));
        return savedPhase;
    }

    @Timed
    public Phase copyPhase(Release release, String originPhaseId, int targetPosition) {
        // targetPosition may equal the phase count, which appends the copy at the end.
        checkArgument(targetPosition >= 0, "Target position must be greater or equal to 0.");
        checkArgument(targetPosition <= release.getPhases().size(), "Target position must be between 0 and %s.", release.getPhases().size());
        Phase originPhase = findById(originPhaseId);
        checkArgument(originPhase.isUpdatable(), "Cannot copy phase '%s' because it is %s.", originPhase.getTitle(), originPhase.getStatus());

        // Applies only when the copy would land before an existing phase. That phase must be
        // updatable and not active. Example: with [A active, B planned], target 1 passes if B is
        // updatable, while target 0 fails because A is active.
        if (targetPosition < release.getPhases().size()) {
            Phase phaseAtPosition = release.getPhase(targetPosition);
            checkArgument(phaseAtPosition.isUpdatable(), "Can't copy '%s' to targetPosition %s because it will move a phase with status %s to the right. A copied phase must be positioned after an ACTIVE phase.", originPhase.getTitle(), targetPosition, phaseAtPosition.getStatus());
            checkArgument(!phaseAtPosition.isActive(), "Can't copy '%s' to targetPosition %s because it will move an ACTIVE phase to the right.", originPhase.getTitle(), targetPosition);
        }

        String newPhaseId = getUniqueId(release.getId());

        // The copy is reset to planned, loses its tokens and has its ids rewritten under the new
        // id, so it shares no identity with its source.
        Phase newPhase = cloneCi(originPhase);
        newPhase.resetToPlanned();
        eraseTokens(newPhase);
        rewriteWithNewId(newPhase, newPhaseId);
        // Example: a phase titled "Deploy" is copied as "Deploy (copy)".
        newPhase.setTitle(newPhase.getTitle() + " (copy)");

        // Inserted straight into the phase list at the checked index rather than through
        // release.addPhase.
        release.getPhases().add(targetPosition, newPhase);
        Phase savedPhase = phaseRepository.create(release, newPhase);

        eventBus.publish(new PhaseCopiedEvent(savedPhase));
        return savedPhase;
    }

    @Timed
    public Phase duplicatePhase(Release release, String originPhaseId) {
        Phase originPhase = findById(originPhaseId);

        // Unlike copyPhase, no target position is taken; the duplicate always goes directly below
        // its source.
        checkArgument(originPhase.isUpdatable(), "Can't duplicate phase '%s' because it is %s.",
                originPhase.getTitle(), originPhase.getStatus());

        String newPhaseId = getUniqueId(release.getId());

        Phase duplicatedPhase = cloneCi(originPhase);
        duplicatedPhase.resetToPlanned();
        eraseTokens(duplicatedPhase);
        rewriteWithNewId(duplicatedPhase, newPhaseId);
        // The origin id is cleared, which copyPhase does not do. The title stays unchanged.
        duplicatedPhase.setOriginId(null);

        release.addBelow(originPhaseId, duplicatedPhase);
        Phase savedDuplicatedPhase = phaseRepository.create(release, duplicatedPhase);

        eventBus.publish(new PhaseDuplicatedEvent(savedDuplicatedPhase));
        return savedDuplicatedPhase;
    }

    @Timed
    public Phase movePhase(Release release, MovementIndexes movementIndexes) {
        // No checks happen here; release.movePhase moves the phase and returns the one that was
        // moved.
        Phase movedPhase = release.movePhase(movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex());
        Phase savedPhase = phaseRepository.move(release, movedPhase);
        // The event carries both indexes as given, so listeners can tell where the phase came from
        // and where it went.
        eventBus.publish(new PhaseMovedEvent(savedPhase, movementIndexes.getOriginIndex(), movementIndexes.getTargetIndex()));
        return savedPhase;
    }

    @Timed
    public Release restartPhases(String releaseId, String phaseId, String taskId, PhaseVersion phaseVersion, boolean resumeRelease) {
        // Returns the release that PhaseRestart produces, not a phase.
        return phaseRestart.restartPhases(releaseId, phaseId, taskId, phaseVersion, resumeRelease);
    }

    @Timed
    public String getTitle(String id) {
        return phaseRepository.getTitle(id);
    }

    private boolean isScheduledStartDateUpdatable(Phase original, Phase updated) {
        // Objects.equal treats two null dates as equal, so a started phase with no start date
        // passes as long as the update also sends none.
        return original.isPlanned() || Objects.equal(original.getScheduledStartDate(), updated.getScheduledStartDate());
    }
}
