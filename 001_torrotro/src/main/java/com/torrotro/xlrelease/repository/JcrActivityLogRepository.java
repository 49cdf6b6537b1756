/*
 * Stores each release's activity log entries as repository items under a per-release directory
 * beneath Applications/ActivityLogs. log gives every entry a distinct id and the username, creates
 * any missing directories on the path, then creates all entries in one repository call.
 * findAllLogsOf lists that directory's children, delete removes the directory, and move relocates
 * it with a ChangeSet. Missing directories are found by walking up from the target path until an
 * existing one or the root is met.
 */
package com.torrotro.xlrelease.repository;

import com.google.common.collect.Lists;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.RepositoryService;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.repository.core.Directory;
import com.torrotro.xlrelease.domain.ActivityLogEntry;
import com.torrotro.xlrelease.service.CiIdService;

import java.util.ArrayList;
import java.util.List;

public class JcrActivityLogRepository implements ActivityLogRepository {

    public static final String ACTIVITY_LOGS_DIR = "Applications/ActivityLogs";

    private CiIdService ciIdService;
    private RepositoryService repositoryService;

    public JcrActivityLogRepository(CiIdService ciIdService, RepositoryService repositoryService) {
        this.ciIdService = ciIdService;
        this.repositoryService = repositoryService;
    }

    @Override
    public void log(String releaseId, List<ActivityLogEntry> activityLogEntries, String username) {
        String releasesActivityLogsDirectoryPath = getActivityLogsDirectoryPath(releaseId);
        // Ids are drawn before anything is created; entry i receives ids.get(i).
        List<String> logsIds = getUniqueIds(releasesActivityLogsDirectoryPath, activityLogEntries.size());
        for (int i = 0; i < activityLogEntries.size(); i++) {
            ActivityLogEntry activityLogEntry = activityLogEntries.get(i);
            activityLogEntry.setId(logsIds.get(i));
            activityLogEntry.setUsername(username);
        }
        // The entries' ids lie under this path, so its directories are created before the entries
        // themselves.
        ensureDirectoriesExist(releasesActivityLogsDirectoryPath);
        repositoryService.create(activityLogEntries.toArray(new ActivityLogEntry[activityLogEntries.size()]));
    }

    @Override
    public List<ActivityLogEntry> findAllLogsOf(String releaseId) {
        SearchParameters parameters = new SearchParameters();
        parameters.setParent(getActivityLogsDirectoryPath(releaseId));
        return repositoryService.listEntities(parameters);
    }

    @Override
    public void delete(String releaseId) {
        String releaseDirectoryPath = getActivityLogsDirectoryPath(releaseId);
        repositoryService.delete(releaseDirectoryPath);
    }

    @Override
    public void move(String fromReleaseId, String toReleaseId) {
        ChangeSet changeSet = new ChangeSet();

        String oldActivityLogsPath = getActivityLogsDirectoryPath(fromReleaseId);
        String newActivityLogsPath = getActivityLogsDirectoryPath(toReleaseId);

        // The source is created if absent, so a release with no logs still has a directory to
        // move; only the destination's parent is prepared, because the move itself creates the
        // destination.
        ensureDirectoriesExist(oldActivityLogsPath);
        ensureDirectoriesExist(Ids.getParentId(newActivityLogsPath));

        changeSet.move(oldActivityLogsPath, newActivityLogsPath);
        repositoryService.execute(changeSet);
    }

    private void ensureDirectoriesExist(String releaseDirectoryPath) {
        final List<Directory> directoriesToCreate = getActivityLogDirectoriesToCreate(releaseDirectoryPath);
        if (!directoriesToCreate.isEmpty()) {
            repositoryService.createCollection(directoriesToCreate);
        }
    }

    private List<Directory> getActivityLogDirectoriesToCreate(String releaseDirectoryPath) {
        List<Directory> directoriesToCreate = new ArrayList<>();
        String directoryId = releaseDirectoryPath;
        // Collects the deepest path first: for "Applications/ActivityLogs/A/B" where only B is
        // missing, the list holds just B; the loop also stops at the root.
        while(!Ids.isRoot(directoryId) && !repositoryService.exists(directoryId)) {
            directoriesToCreate.add(Type.valueOf(Directory.class).getDescriptor().<Directory>newInstance(directoryId));
            directoryId = Ids.getParentId(directoryId);
        }
        return directoriesToCreate;
    }

    private String getActivityLogsDirectoryPath(String releaseId) {
        return ACTIVITY_LOGS_DIR + "/" + Ids.releasePathInRootFolder(releaseId);
    }

    /**
     * Builds length ids under parentId, asking the service again whenever it returns an id already
     * taken in this batch, so the list has no repeats.
     */
    private List<String> getUniqueIds(String parentId, int length) {
        List<String> ids = Lists.newArrayList();
        Type activityLogType = Type.valueOf(ActivityLogEntry.class);
        while (length-- > 0) {
            String candidateId;
            do {
                candidateId = ciIdService.getUniqueId(activityLogType, parentId);
            } while (ids.contains(candidateId));
            ids.add(candidateId);
        }
        return ids;
    }
}
