/*
 * Lists the releases that a gate could wait on. It derives the gate's release from the gate id,
 * then asks the persistence layer for the ids of releases in every status that is neither TEMPLATE
 * nor done. Each of those releases is loaded, and finally only the ones the current user may view
 * are kept.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.status.ReleaseStatus;
import com.torrotro.xlrelease.repository.Ids;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;
import com.torrotro.xlrelease.security.PermissionChecker;
import com.torrotro.xlrelease.security.XLReleasePermissions;

import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * The releases that a gate may depend on: those that the user sees and that are neither templates
 * nor done, but the gate's own.
 */
@Service
public class DependencyService {

    private ReleasePersistence releasePersistence;
    private SqlReleaseRepository releaseRepository;
    private PermissionChecker permissions;

    @Autowired
    public DependencyService(ReleasePersistence releasePersistence, SqlReleaseRepository releaseRepository, PermissionChecker permissions) {
        this.releasePersistence = releasePersistence;
        this.releaseRepository = releaseRepository;
        this.permissions = permissions;
    }

    public List<Release> findAllDependencyCandidates(String gateId) {
        String releaseId = Ids.releaseIdFrom(gateId);
        // Built from the enum on each call, so a new ReleaseStatus value is included unless it is
        // TEMPLATE or reports isDone.
        List<String> statuses = Stream.of(ReleaseStatus.values()).filter(status -> status != ReleaseStatus.TEMPLATE && !status.isDone())
                .map(ReleaseStatus::name).collect(Collectors.toList());
        // Drops the gate's own release, then loads each remaining release one at a time. The
        // permission filter runs only after all of them are loaded.
        List<Release> releases = releasePersistence.findIdsByStatuses(statuses).stream().filter(id -> !id.equals(releaseId))
                .map(releaseRepository::findById).collect(Collectors.toList());
        // Releases without VIEW_RELEASE for the current user are removed last, so the result can
        // be smaller than the id list.
        return permissions.filter(releases, XLReleasePermissions.VIEW_RELEASE);
    }

    public Release getDependencyCandidate(String gateId, String releaseId) {
        return releaseRepository.findById(releaseId);
    }
}
