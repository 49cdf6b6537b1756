/*
 * Builds every JCR-backed and SQL-backed repository and service the migrator needs from one
 * ServerConnection and returns them bundled in a single Services value. The build method wires
 * objects in dependency order. Each data source first becomes a DbBeans, which holds a
 * JdbcTemplate with an error-code exception translator and the detected SQL dialect. Persistence
 * objects are then layered over the releases database, repositories over persistence, and services
 * over repositories. The reporting and releases data sources must be present, while a missing new
 * reporting data source only leaves its archived releases and schema initializer null. Several
 * collaborators are passed as null or as a DummyPermissionEnforcer instead of being built from the
 * connection.
 */
package com.torrotro.xlrelease.migrator.config

import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.JcrRepositoryService
import com.torrotro.deployit.repository.RepositoryAdapter
import com.torrotro.deployit.repository.RepositoryService
import com.torrotro.deployit.security.JackrabbitUserService
import com.torrotro.deployit.security.JcrPermissionEditor
import com.torrotro.deployit.security.JcrRoleService
import com.torrotro.deployit.security.RoleService
import com.torrotro.deployit.service.validation.Validator
import com.torrotro.license.service.LicenseService
import com.torrotro.xlplatform.repository.JcrRepositoryMetadataService
import com.torrotro.xlplatform.repository.sql.SqlRepositoryMetadataService
import com.torrotro.xlplatform.security.sql.SqlPermissionEditor
import com.torrotro.xlplatform.security.sql.SqlRoleService
import com.torrotro.xlplatform.security.sql.SqlUserService
import com.torrotro.xlplatform.upgrade.JcrRepositoryVersionService
import com.torrotro.xlplatform.upgrade.sql.SqlRepositoryVersionService
import com.torrotro.xlrelease.actors.ReleaseActorService
import com.torrotro.xlrelease.api.internal.InternalMetadataDecoratorService
import com.torrotro.xlrelease.db.ArchivedReleases
import com.torrotro.xlrelease.db.ArchivedReleasesSearch
import com.torrotro.xlrelease.db.XLReleaseDbInitializer
import com.torrotro.xlrelease.db.sql.SqlBuilder
import com.torrotro.xlrelease.db.sql.SqlDialectDetector
import com.torrotro.xlrelease.events.XLReleaseEventBus
import com.torrotro.xlrelease.repository.DependencyRepository
import com.torrotro.xlrelease.repository.JcrActivityLogRepository
import com.torrotro.xlrelease.repository.JcrTaskBackup
import com.torrotro.xlrelease.repository.ReleaseRepository
import com.torrotro.xlrelease.repository.SqlActivityLogRepository
import com.torrotro.xlrelease.repository.TeamRepository
import com.torrotro.xlrelease.repository.jcr.JcrTeamRepository
import com.torrotro.xlrelease.repository.spi.JcrRepositoryQueries
import com.torrotro.xlrelease.repository.sql.SqlCalendarEntryRepository
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository
import com.torrotro.xlrelease.repository.sql.SqlDependencyRepository
import com.torrotro.xlrelease.repository.sql.SqlFolderRepository
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository
import com.torrotro.xlrelease.repository.sql.SqlRepositoryAdapter
import com.torrotro.xlrelease.repository.sql.SqlSecuredCis
import com.torrotro.xlrelease.repository.sql.SqlTeamRepository
import com.torrotro.xlrelease.repository.sql.SqlUserProfileRepository
import com.torrotro.xlrelease.repository.sql.persistence.CalendarEntryPersistence
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence
import com.torrotro.xlrelease.repository.sql.persistence.FolderPersistence
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence
import com.torrotro.xlrelease.repository.sql.persistence.SecurablePersistence
import com.torrotro.xlrelease.repository.sql.persistence.TaskBackupPersistence
import com.torrotro.xlrelease.repository.sql.persistence.TaskPersistence
import com.torrotro.xlrelease.repository.sql.persistence.TriggerPersistence
import com.torrotro.xlrelease.repository.sql.persistence.UserProfilePersistence
import com.torrotro.xlrelease.service.ArchivedActivityLogsSerializer
import com.torrotro.xlrelease.service.ArchivedActivityLogsService
import com.torrotro.xlrelease.service.ArchivingService
import com.torrotro.xlrelease.service.CalendarService
import com.torrotro.xlrelease.service.CompletedReleaseExportService
import com.torrotro.xlrelease.service.JcrCiIdService
import com.torrotro.xlrelease.service.NonDecryptingPasswordEncrypter
import com.torrotro.xlrelease.service.SqlCiIdService
import com.torrotro.xlrelease.service.TeamService
import com.torrotro.xlrelease.spring.config.SqlConfiguration
import javax.sql.DataSource
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DataSourceTransactionManager
import org.springframework.jdbc.support.SQLErrorCodeSQLExceptionTranslator
import org.springframework.transaction.TransactionDefinition
import org.springframework.transaction.support.TransactionTemplate

/**
 * Holds only the connection and no other state, so each call to build creates a fresh, unshared
 * object graph and re-runs dialect detection against every configured data source.
 */
class ServicesFactory(
    private val connection: ServerConnection
) {
    /**
     * Construction order follows constructor dependencies: SecurablePersistence before folder and
     * release persistence, persistence before the SQL repositories, and the team and release
     * repositories before TeamService. A null reporting or releases data source makes dbBeans
     * return null, and the non-null assertions below then throw NullPointerException before
     * anything else is built.
     */
    fun build(): Services {
        val reportingDbBeans = dbBeans(connection.reportingDataSource)!!
        // Left nullable because the new reporting database is optional; this value only feeds
        // newArchivedReleases.
        val newReportingDbBeans = dbBeans(connection.newReportingDataSource)
        val releasesDbBeans = dbBeans(connection.releasesDataSource)!!
        val securablePersistence = securablePersistence(releasesDbBeans)
        val jcrRepositoryService = repositoryService()
        val jcrUserService = JackrabbitUserService(connection.jcrTemplate)
        val jcrRoleService = JcrRoleService(connection.jcrTemplate)
        val jcrPermissionEditor = JcrPermissionEditor(connection.jcrTemplate, jcrRoleService)
        // The ArchivedReleases passed here is its own instance over the reporting database and is
        // separate from the archivedReleases created further down.
        val jcrCiIdService = JcrCiIdService(
            jcrRepositoryService,
            ArchivedReleases(reportingDbBeans.jdbcTemplate, reportingDbBeans.dialect),
            JcrRepositoryQueries(jcrRepositoryService)
        )

        val jcrTeams = JcrTeamRepository(jcrCiIdService, jcrPermissionEditor, jcrRoleService)
        val jcrActivityLogs = JcrActivityLogRepository(jcrCiIdService, jcrRepositoryService)

        val validator = Validator()

        val folderPersistence = folderPersistence(securablePersistence, releasesDbBeans)
        val userProfilePersistence = UserProfilePersistence(releasesDbBeans.jdbcTemplate, releasesDbBeans.dialect)
        val sqlUserProfileRepository = SqlUserProfileRepository(userProfilePersistence)
        val releasePersistence = releasePersistence(securablePersistence, folderPersistence, releasesDbBeans)
        val taskPersistence = TaskPersistence(releasesDbBeans.jdbcTemplate)
        val dependencyPersistence = dependencyPersistence(releasesDbBeans)
        val configurationPersistence = ConfigurationPersistence(releasesDbBeans.jdbcTemplate)
        // The adapter gets a NonDecryptingPasswordEncrypter rather than the connection's
        // passwordEncrypter, which is used only by the JCR repository service.
        val sqlRepositoryAdapter = SqlRepositoryAdapter(
            releasePersistence, dependencyPersistence,
            configurationPersistence, validator, NonDecryptingPasswordEncrypter()
        )
        // The assertion cannot fail here, because reportingDbBeans was already asserted non-null
        // and archivedReleases returns null only for a null argument.
        val archivedReleases = archivedReleases(reportingDbBeans)!!
        val newArchivedReleases = archivedReleases(newReportingDbBeans)
        val archivedActivityLogsService = ArchivedActivityLogsService(jcrActivityLogs, archivedReleases)
        val archivedReleasesSearch = archivedReleasesSearch(reportingDbBeans)
        val sqlActivityLogRepository = SqlActivityLogRepository(releasesDbBeans.jdbcTemplate)
        val archivedReleaseIdsSearch = ArchivedReleaseIdsSearch(reportingDbBeans.jdbcTemplate, reportingDbBeans.dialect)
        // Transactions from this template run only against the releases data source; the reporting
        // databases are not enlisted.
        val releasesTransactionManager = DataSourceTransactionManager(releasesDbBeans.dataSource)
        val releasesTransactionTemplate = TransactionTemplate(releasesTransactionManager)
        // With REQUIRES_NEW, each execute call suspends any surrounding transaction and commits or
        // rolls back its own work independently of the caller.
        releasesTransactionTemplate.propagationBehavior = TransactionDefinition.PROPAGATION_REQUIRES_NEW

        // The platform-level SQL services below (roles, users, permissions, version and metadata)
        // all share this one database object built over the releases data source.
        val database = SqlConfiguration()
            .xlrRepositoryDatabase(connection.releasesDataSource, releasesDbBeans.dialect, connection.migratorConfig())
        val sqlRoleService = SqlRoleService(database)
        val sqlSecurityCis = SqlSecuredCis(folderPersistence, releasePersistence)
        // The team repository gets its own SqlPermissionEditor, separate from the one created on
        // the next line and exposed in Services, though both use the same database and role
        // service.
        val sqlTeamRepository = SqlTeamRepository(SqlPermissionEditor(database, sqlRoleService), sqlRoleService, sqlSecurityCis)
        val sqlPermissionEditor = SqlPermissionEditor(database, sqlRoleService)
        val triggerPersistence = TriggerPersistence(releasesDbBeans.jdbcTemplate)
        val sqlReleaseRepository = sqlReleaseRepository(
            releasePersistence, dependencyPersistence,
            taskPersistence, sqlTeamRepository, configurationPersistence,
            triggerPersistence, releasesDbBeans, sqlRepositoryAdapter
        )
        val sqlFolderRepository = SqlFolderRepository(
            folderPersistence,
            releasePersistence, sqlTeamRepository, DummyPermissionEnforcer(),
            InternalMetadataDecoratorService(), releasesDbBeans.jdbcTemplate, releasesDbBeans.dialect
        )
        val sqlConfigurationRepository = SqlConfigurationRepository(
            configurationPersistence,
            taskPersistence, sqlRepositoryAdapter
        )
        val sqlDependencyRepository = SqlDependencyRepository(
            releasePersistence, dependencyPersistence,
            sqlRepositoryAdapter
        )
        val eventBus = XLReleaseEventBus()
        val calendarEntryPersistence = CalendarEntryPersistence(releasesDbBeans.jdbcTemplate)
        val calendarEntryRepository = SqlCalendarEntryRepository(
            calendarEntryPersistence, sqlRepositoryAdapter
        )
        val sqlCiIdService = SqlCiIdService()
        val calendarService = CalendarService(calendarEntryRepository, sqlCiIdService, eventBus)
        // Any id passed to read yields null, so ArchivingService gets nothing back when it reads
        // through this adapter; the base constructor receives three nulls.
        val fakeRepositoryAdapter = object : RepositoryAdapter(null, null, null) {
            override fun <T : ConfigurationItem?> read(id: String?): T? {
                return null
            }
        }
        val archivingService = archivingService(
            archivedReleases, archivedReleasesSearch, fakeRepositoryAdapter,
            sqlReleaseRepository, sqlDependencyRepository
        )
        val sqlUserService = SqlUserService(database)
        val sqlRepositoryVersionService = SqlRepositoryVersionService(database)
        val sqlRepositoryMetadataService = SqlRepositoryMetadataService(database)
        val jcrRepositoryMetadataService = JcrRepositoryMetadataService(connection.jcrTemplate)
        val jcrRepositoryVersionService = JcrRepositoryVersionService(connection.jcrTemplate)

        // TeamService and archivingService share the same eventBus and sqlCiIdService instances
        // that CalendarService uses.
        val teamService = TeamService(
            sqlTeamRepository, sqlReleaseRepository, archivingService, sqlSecurityCis, eventBus, sqlCiIdService
        )
        val jcrTaskBackup = JcrTaskBackup(connection.jcrTemplate, jcrRepositoryService)
        val sqlTaskBackupPersistence = TaskBackupPersistence(releasesDbBeans.jdbcTemplate, releasesDbBeans.dialect)

        // Services takes these values positionally, so this order must match its constructor
        // exactly. The new reporting initializer gets a fresh dbBeans call rather than
        // newReportingDbBeans, so the dialect is detected again for that data source.
        return Services(
            connection.originalXlrConfig,
            jcrRepositoryService, connection.jcrTemplate, jcrRepositoryVersionService,
            jcrUserService, jcrRoleService, jcrPermissionEditor, jcrTeams,
            jcrActivityLogs, jcrTaskBackup, sqlTaskBackupPersistence,
            archivedActivityLogsService,
            archivingService, newArchivedReleases, archivedReleasesSearch,
            releasesDbInitializer(releasesDbBeans),
            newReportingDbInitializer(dbBeans(connection.newReportingDataSource)),
            sqlActivityLogRepository,
            archivedReleaseIdsSearch, releasesTransactionTemplate,
            sqlFolderRepository,
            sqlRoleService, sqlPermissionEditor, sqlReleaseRepository, releasePersistence, sqlConfigurationRepository,
            sqlUserProfileRepository, sqlDependencyRepository,
            calendarService,
            sqlUserService, teamService, sqlRepositoryVersionService, sqlRepositoryMetadataService, jcrRepositoryMetadataService,
            securablePersistence
        )
    }

    /**
     * Lists the platform migrations schema first and the release schema second, both applied to
     * the releases data source.
     */
    private fun releasesDbInitializer(db: DbBeans): List<XLReleaseDbInitializer> {
        return listOf(
            XLReleaseDbInitializer(
                "com/torrotro/xlplatform/upgrade/sql/db/xl-migrations-schema.yaml",
                db.dataSource
            ),
            XLReleaseDbInitializer("com/torrotro/xlrelease/db/xl-release-schema.yaml", db.dataSource)
        )
    }

    /**
     * Returns null when there is no new reporting database; otherwise it returns an initializer
     * for the archiving tables on that database.
     */
    private fun newReportingDbInitializer(db: DbBeans?): XLReleaseDbInitializer? {
        return db?.run {
            XLReleaseDbInitializer("com/torrotro/xlrelease/db/archivingTables.yaml", db.dataSource)
        }
    }

    /**
     * Uses the connection's passwordEncrypter and a NoLicenseService, and turns off node reader
     * context reuse before returning the service.
     */
    private fun repositoryService(): RepositoryService {
        val licenseService = licenseService()
        val repositoryService = JcrRepositoryService(connection.jcrTemplate, connection.passwordEncrypter, licenseService)
        repositoryService.setReuseNodeReaderContext(false)
        return repositoryService
    }

    /**
     * A NoLicenseService is created on every call; nothing caches it.
     */
    private fun licenseService(): LicenseService {
        return NoLicenseService()
    }

    /**
     * The parameter order differs from the SqlReleaseRepository constructor, which takes task
     * persistence before dependency persistence and the adapter before trigger persistence;
     * arguments are reordered below.
     */
    private fun sqlReleaseRepository(
        releasePersistence: ReleasePersistence,
        dependencyPersistence: DependencyPersistence,
        taskPersistence: TaskPersistence,
        teamRepository: TeamRepository,
        configurationPersistence: ConfigurationPersistence,
        triggerPersistence: TriggerPersistence,
        db: DbBeans,
        sqlRepositoryAdapter: SqlRepositoryAdapter
    ): SqlReleaseRepository {
        return SqlReleaseRepository(
            releasePersistence, taskPersistence, dependencyPersistence, teamRepository, configurationPersistence,
            sqlRepositoryAdapter, triggerPersistence, db.dialect
        )
    }

    /**
     * Returns null for a null argument; otherwise builds an ArchivedReleases over that database's
     * template and dialect, so the new reporting database can be absent.
     */
    private fun archivedReleases(db: DbBeans?): ArchivedReleases? {
        return if (db == null) {
            null
        } else {
            ArchivedReleases(db.jdbcTemplate, db.dialect)
        }
    }

    /**
     * The search is given a DummyPermissionEnforcer, a null role service and a null last argument,
     * so only the template and dialect come from the database.
     */
    private fun archivedReleasesSearch(db: DbBeans): ArchivedReleasesSearch {
        return ArchivedReleasesSearch(
            db.jdbcTemplate,
            dummyPermissionEnforcer(), db.dialect, dummyRoleService(), null
        )
    }

    /**
     * The activity log serializer, completed release export service and release actor service are
     * all passed as null. Only the archived release stores, the repository adapter and the release
     * and dependency repositories are real.
     */
    private fun archivingService(
        archivedReleases: ArchivedReleases,
        archivedReleasesSearch: ArchivedReleasesSearch,
        repositoryAdapter: RepositoryAdapter,
        releaseRepository: ReleaseRepository,
        dependencyRepository: DependencyRepository
    ): ArchivingService {
        return ArchivingService(
            archivedReleases, archivedReleasesSearch, dummyActivityLogsSerializer(),
            repositoryAdapter, dummyCompletedReleasesExportService(),
            releaseRepository, dependencyRepository, dummyReleaseActorService()
        )
    }

    /**
     * SecurablePersistence is created once in build and shared by the folder and release
     * persistence, so both work over the same instance.
     */
    private fun securablePersistence(db: DbBeans) =
        SecurablePersistence(db.jdbcTemplate, db.dialect)

    private fun dependencyPersistence(db: DbBeans) =
        DependencyPersistence(db.jdbcTemplate, db.dialect)

    /**
     * Uses only the JdbcTemplate and does not take the dialect, unlike the other persistence
     * helpers here.
     */
    private fun folderPersistence(securablePersistence: SecurablePersistence, db: DbBeans) =
        FolderPersistence(securablePersistence, db.jdbcTemplate)

    /**
     * Takes the shared SecurablePersistence and FolderPersistence, so these must be built before
     * it.
     */
    private fun releasePersistence(
        securablePersistence: SecurablePersistence,
        folderPersistence: FolderPersistence,
        db: DbBeans
    ) = ReleasePersistence(securablePersistence, folderPersistence, db.jdbcTemplate, db.dialect)

    /**
     * Returns a new DummyPermissionEnforcer on each call; build also creates one directly for
     * SqlFolderRepository.
     */
    private fun dummyPermissionEnforcer(): DummyPermissionEnforcer {
        return DummyPermissionEnforcer()
    }

    /**
     * Returns null, so the ArchivedReleasesSearch built above has no role service.
     */
    private fun dummyRoleService(): RoleService? {
        return null
    }

    /**
     * Returns null, so ArchivingService receives no activity log serializer.
     */
    private fun dummyActivityLogsSerializer(): ArchivedActivityLogsSerializer? {
        return null
    }

    /**
     * Returns null, so ArchivingService receives no completed release export service.
     */
    private fun dummyCompletedReleasesExportService(): CompletedReleaseExportService? {
        return null
    }

    /**
     * Returns null, so ArchivingService receives no release actor service.
     */
    private fun dummyReleaseActorService(): ReleaseActorService? {
        return null
    }

    /**
     * Groups what each database needs: the raw DataSource for transactions and schema
     * initializers, a configured JdbcTemplate for queries, and the dialect detected from it.
     */
    data class DbBeans(
        val dataSource: DataSource,
        val jdbcTemplate: JdbcTemplate,
        val dialect: SqlBuilder.Dialect
    )

    companion object {
        /**
         * Returns null for a null data source; this is how optional databases flow through build.
         * It is in the companion object, so it can be called without a ServicesFactory instance.
         */
        fun dbBeans(dataSource: DataSource?): DbBeans? {
            if (dataSource == null) return null
            val jdbcTemplate = JdbcTemplate(dataSource)
            val exceptionTranslator = SQLErrorCodeSQLExceptionTranslator(dataSource)
            // The translator is set before dialect detection, so any SQLException raised while
            // detecting is already translated using the database's vendor error codes.
            jdbcTemplate.exceptionTranslator = exceptionTranslator
            // Detection queries the database through the template, so an unreachable data source
            // fails here, when build runs, rather than on first use.
            val dialect = SqlDialectDetector().detectSqlDialect(jdbcTemplate)
            return DbBeans(dataSource, jdbcTemplate, dialect)
        }
    }
}
