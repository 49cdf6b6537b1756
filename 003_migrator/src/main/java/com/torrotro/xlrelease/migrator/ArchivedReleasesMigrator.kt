package com.torrotro.xlrelease.migrator

import com.torrotro.xlrelease.db.ArchivedReleases
import com.torrotro.xlrelease.migrator.config.Services
import com.typesafe.config.Config

/**
 * Copies the archived releases of the reporting database, with their activity logs, into the new
 * archive database, page by page; a second run skips what is copied.
 */
class ArchivedReleasesMigrator(
    private val services: Services,
    private val archivedReleases: ArchivedReleases,
    private val newArchivedReleases: ArchivedReleases,
    migratorConfig: Config,
    skipErrors: Boolean = false
) : Migrator(migratorConfig, skipErrors) {

    override fun migrateJcr(): Boolean {
        services.newReportingDbInitializer?.init()
        var offset = 0L
        do {
            val releaseIds = services.archivedReleaseIdsSearch.searchReleaseIds(pageSize, offset)
            logger.info("Copying archived releases $offset - ${offset + releaseIds.size}...")
            releaseIds.filterNot { newArchivedReleases.exists(it) }.forEach { releaseId ->
                trySkipErrors {
                    newArchivedReleases.insertRelease(releaseId, archivedReleases.getReleaseJson(releaseId))
                    newArchivedReleases.insertActivityLogs(releaseId, services.archivedActivityLogsService.getActivityLogsJson(releaseId))
                }
            }
            offset += pageSize
        } while (releaseIds.size >= pageSize)
        return !errorsFound
    }
}
