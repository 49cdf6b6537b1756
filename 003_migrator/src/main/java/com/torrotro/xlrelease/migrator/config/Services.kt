/*
 * Gathers into one value the services and repositories that work against the JCR content
 * repository together with their SQL-backed counterparts, so that code holding one instance can
 * read through one set and write through the other. Constructing it also switches the whole JVM
 * into a migrator mode via a system property. Nothing here calls these services or fixes an order
 * between them; the class only carries them and sets that flag.
 */
package com.torrotro.xlrelease.migrator.config

import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.security.JackrabbitUserService
import com.torrotro.deployit.security.JcrPermissionEditor
import com.torrotro.deployit.security.JcrRoleService
import com.torrotro.deployit.security.PermissionEditor
import com.torrotro.xlplatform.repository.JcrRepositoryMetadataService
import com.torrotro.xlplatform.repository.sql.SqlRepositoryMetadataService
import com.torrotro.xlplatform.security.sql.SqlRoleService
import com.torrotro.xlplatform.security.sql.SqlUserService
import com.torrotro.xlplatform.upgrade.JcrRepositoryVersionService
import com.torrotro.xlplatform.upgrade.sql.SqlRepositoryVersionService
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.db.ArchivedReleases
import com.torrotro.xlrelease.db.ArchivedReleasesSearch
import com.torrotro.xlrelease.db.XLReleaseDbInitializer
import com.torrotro.xlrelease.repository.JcrActivityLogRepository
import com.torrotro.xlrelease.repository.JcrTaskBackup
import com.torrotro.xlrelease.repository.SqlActivityLogRepository
import com.torrotro.xlrelease.repository.jcr.JcrTeamRepository
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository
import com.torrotro.xlrelease.repository.sql.SqlDependencyRepository
import com.torrotro.xlrelease.repository.sql.SqlFolderRepository
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository
import com.torrotro.xlrelease.repository.sql.SqlUserProfileRepository
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence
import com.torrotro.xlrelease.repository.sql.persistence.SecurablePersistence
import com.torrotro.xlrelease.repository.sql.persistence.TaskBackupPersistence
import com.torrotro.xlrelease.service.ArchivedActivityLogsService
import com.torrotro.xlrelease.service.ArchivingService
import com.torrotro.xlrelease.service.CalendarService
import com.torrotro.xlrelease.service.TeamService
import org.springframework.transaction.support.TransactionTemplate

/**
 * As a data class, its equals, hashCode and toString cover every constructor field. Only
 * newArchivedReleases and newReportingDbInitializer are nullable, so callers must check those two
 * before use. Every other field has to be supplied when the instance is built.
 */
data class Services(
    val xlrConfig: XlrConfig,
    val repositoryService: RepositoryService,
    val jcrTemplate: JcrTemplate,
    val jcrRepositoryVersionService: JcrRepositoryVersionService,
    val jcrUserService: JackrabbitUserService,
    val jcrRoleService: JcrRoleService,
    val jcrPermissionEditor: JcrPermissionEditor,
    val jcrTeamRepository: JcrTeamRepository,
    val jcrActivityLogRepository: JcrActivityLogRepository,
    val jcrTaskBackup: JcrTaskBackup,
    val sqlTaskBackupPersistence: TaskBackupPersistence,
    val archivedActivityLogsService: ArchivedActivityLogsService,
    val archivingService: ArchivingService,
    val newArchivedReleases: ArchivedReleases?,
    val archivedReleasesSearch: ArchivedReleasesSearch,
    val releasesDbInitializers: List<XLReleaseDbInitializer>,
    val newReportingDbInitializer: XLReleaseDbInitializer?,
    val sqlActivityLogRepository: SqlActivityLogRepository,
    val archivedReleaseIdsSearch: ArchivedReleaseIdsSearch,
    val releasesTransactionTemplate: TransactionTemplate,
    val sqlFolderRepository: SqlFolderRepository,
    val sqlRoleService: SqlRoleService,
    val sqlPermissionEditor: PermissionEditor,
    val sqlReleaseRepository: SqlReleaseRepository,
    val releasePersistence: ReleasePersistence,
    val sqlConfigurationRepository: SqlConfigurationRepository,
    val sqlUserProfileRepository: SqlUserProfileRepository,
    val sqlDependencyRepository: SqlDependencyRepository,
    val calendarService: CalendarService,
    val sqlUserService: SqlUserService,
    val teamService: TeamService,
    val sqlRepositoryVersionService: SqlRepositoryVersionService,
    val sqlRepositoryMetadataService: SqlRepositoryMetadataService,
    val jcrRepositoryMetadataService: JcrRepositoryMetadataService,
    val securablePersistence: SecurablePersistence,
) {
    // The init block runs on every construction, and copy() builds a new instance through the
    // primary constructor, so the property is set again for each copy as well.
    init {
        // A system property is process-wide and stays set after this object is gone, so any later
        // reader in the JVM sees "on". The property is set only after every argument already
        // exists, so a component that checks it during its own construction does so before it is
        // set.
        System.setProperty("xl.release.migratorMode", "on")
    }
}
