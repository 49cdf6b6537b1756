/*
 * Copies data from a JCR repository into SQL-backed stores, one kind of data after another, in the
 * fixed order set by migrateJcr. Most steps first check whether an item already exists in SQL and
 * skip it if so, so a repeated run mostly fills in what is missing. The release step also fills
 * two instance fields, the collected dependencies and the SQL copies of releases that have
 * dependencies. The dependency pass reads both fields, so it must run after every release page has
 * been processed. Most per-item work is wrapped in trySkipErrors, and migrateJcr returns the
 * negation of the errorsFound flag.
 */
package com.torrotro.xlrelease.migrator

import com.typesafe.config.Config
import com.torrotro.deployit.core.rest.api.DtoReader
import com.torrotro.deployit.core.rest.api.DtoWriter
import com.torrotro.deployit.exception.NotFoundException
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.repository.JcrPathHelper
import com.torrotro.deployit.repository.SearchParameters
import com.torrotro.deployit.repository.WorkDirContext
import com.torrotro.deployit.repository.WorkDirFactory
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.xlrelease.configuration.TaskAccess
import com.torrotro.xlrelease.configuration.UserProfile
import com.torrotro.xlrelease.domain.ActivityLogEntry
import com.torrotro.xlrelease.domain.BaseConfiguration
import com.torrotro.xlrelease.domain.Configuration
import com.torrotro.xlrelease.domain.Dependency
import com.torrotro.xlrelease.domain.Release
import com.torrotro.xlrelease.domain.Team
import com.torrotro.xlrelease.domain.calendar.Blackout
import com.torrotro.xlrelease.domain.calendar.SpecialDay
import com.torrotro.xlrelease.domain.folder.Folder
import com.torrotro.xlrelease.domain.variables.GlobalVariables
import com.torrotro.xlrelease.migrator.config.Services
import com.torrotro.xlrelease.migrator.util.CloseableWorkDir
import com.torrotro.xlrelease.repository.Ids
import com.torrotro.xlrelease.repository.query.JcrPredicate
import com.torrotro.xlrelease.repository.query.JcrQueryBuilder
import com.torrotro.xlrelease.upgrade.Components
import org.apache.jackrabbit.api.JackrabbitSession
import org.apache.jackrabbit.api.security.user.User
import org.apache.jackrabbit.core.security.authentication.CryptedSimpleCredentials
import org.springframework.transaction.TransactionStatus
import org.springframework.transaction.support.TransactionCallback

class SqlMigrator(
    private val services: Services,
    migratorConfig: Config,
    skipErrors: Boolean = false
) : Migrator(migratorConfig, skipErrors) {

    /**
     * Holds the dependencies of every gate of every release seen on any page, whether that release
     * was migrated now or earlier. searchAndUpdateDependencies reads this list once all release
     * pages are done, and nothing here clears it.
     */
    private val dependencies = ArrayList<Dependency>()
    /**
     * Maps a release id to its SQL release, but only for releases with at least one dependency.
     * searchAndUpdateDependencies looks entries up by the release id taken from a dependency id,
     * so an id that is missing here passes null to update.
     */
    private val sqlReleases = HashMap<String, Release>()

    /**
     * Runs every migration step in sequence and then copies the component version. Releases come
     * after folders, and the dependency pass inside migrateReleases comes after all releases.
     */
    override fun migrateJcr(): Boolean {
        val workDirFactory = WorkDirFactory("work-migration")
        WorkDirContext(workDirFactory)

        logger.info("Migrating users")
        migrateUsers()
        logger.info("Users migrated")

        logger.info("Migrating user profiles")
        migrateUserProfiles()
        logger.info("User profiles migrated")

        logger.info("Migrating roles and permissions")
        migrateRolesAndPermissions()
        logger.info("Roles and permissions migrated")

        logger.info("Migrating shared configurations...")
        migrateSharedConfigurations()
        logger.info("Shared configurations migrated")

        logger.info("Migrating folders and teams...")
        migrateFoldersAndTeams()
        logger.info("Folders migrated")

        logger.info("Migrating settings...")
        migrateSettings()
        logger.info("Settings migrated")

        logger.info("Migrating task access settings...")
        migrateTaskAccess()
        logger.info("Task access settings migrated")

        logger.info("Migrating global variables...")
        migrateGlobalVariables()
        logger.info("Global variables migrated")

        logger.info("Migrating calendar entries...")
        migrateCalendarEntries()
        logger.info("Calendar entries migrated")

        logger.info("Migrating repository version...")
        migrateRepositoryVersion()
        logger.info("Repository version migrated")

        logger.info("Migrating releases with activity logs and task backups...")
        migrateReleases()
        logger.info("Releases with activity logs and task backups migrated")

        setVersion()
        logger.info("Finished JCR migration")

        return !errorsFound
    }

    /**
     * Migrates every JCR user except jcr_admin. The crypted password is copied exactly as JCR
     * stores it, so no plain-text password is involved. A user already readable through
     * sqlUserService is left unchanged, and only a NotFoundException leads to the INSERT.
     */
    private fun migrateUsers() {
        services.jcrUserService.listUsernames()
            .filterNot { username -> username.equals("jcr_admin") }
            .forEach { username ->
                services.jcrTemplate.execute { session ->
                    val userManager = (session as JackrabbitSession).userManager
                    // Both casts require the authorizable to be a User with
                    // CryptedSimpleCredentials. They run outside trySkipErrors, so any other type
                    // ends the step with a ClassCastException.
                    val user = userManager.getAuthorizable(username) as User
                    val crypted = user.credentials as CryptedSimpleCredentials

                    services.releasesTransactionTemplate.execute(object : TransactionCallback<Any> {
                        override fun doInTransaction(status: TransactionStatus): Any {
                            return try {
                                services.sqlUserService.read(username)
                            } catch (e: NotFoundException) {
                                trySkipErrors {
                                    services.releasePersistence.jdbcTemplate().update(
                                        "INSERT INTO XL_USERS (USERNAME, PASSWORD) VALUES (?, ?)",
                                        username, crypted.password
                                    )
                                }
                                // doInTransaction must return a non-null Any, so the insert branch
                                // yields Unit.
                                Unit
                            }
                        }
                    })
                }
            }
    }

    /**
     * Loads all UserProfile entities in one unpaged call. A profile is created only when its
     * canonicalId is not yet in SQL, so a rerun only logs the profiles that already exist.
     */
    private fun migrateUserProfiles() {
        val query = SearchParameters().setType(Type.valueOf(UserProfile::class.java))
        val profiles: List<UserProfile> = services.repositoryService.listEntities(query)
        profiles.forEach { profile ->
            trySkipErrors {
                if (!services.sqlUserProfileRepository.exists(profile.canonicalId)) {
                    services.sqlUserProfileRepository.create(profile)
                } else {
                    logger.debug("User profile for [${profile.canonicalId}] has already been migrated")
                }
            }
        }
    }

    private fun migrateRolesAndPermissions() {
        // global roles
        val roleAssignments = services.jcrRoleService.readRoleAssignments()
        trySkipErrors {
            services.sqlRoleService.writeRoleAssignments(roleAssignments)
        }

        // global permission

        val globalPermissionsMap = services.jcrPermissionEditor.readPermissions("global")
        // The global permission map makes a round trip through its DTO form: DtoWriter turns the
        // JCR map into role permissions, and DtoReader rebuilds a multimap bound to the SQL roles.
        trySkipErrors {
            val rolePermissions = DtoWriter().writeRolePermissions(globalPermissionsMap)
            val roles = services.sqlRoleService.roles

            val multimap = DtoReader().readRolePermissions(rolePermissions, roles)
            services.sqlPermissionEditor.editPermissions("global", multimap)
        }
    }

    /**
     * Walks all Configuration entities page by page, starting at page 0, with pageSize results per
     * page.
     */
    fun migrateSharedConfigurations() {
        val searchParams = SearchParameters()
        searchParams.setType(Type.valueOf(Configuration::class.java))
        searchParams.setResultsPerPage(pageSize)

        searchAndInsertSharedConfigurations(searchParams, 0)
    }

    /**
     * Starts the folder walk at the Applications root. Teams are migrated together with each
     * folder.
     */
    private fun migrateFoldersAndTeams() {
        createFolderAndTeams("Applications")
    }

    /**
     * These five settings ids are migrated one at a time, and only if they exist. A missing id is
     * logged and skipped instead of counting as an error.
     */
    private fun migrateSettings() {
        val settingsIds = mutableListOf<String>(
            "Configuration/settings/ArchivingSettings",
            "Configuration/settings/PollingSettings",
            "Configuration/reports/ReportsSettings",
            "Configuration/mail/SmtpServer",
            "Configuration/mail/EmailNotificationSettings"
        )

        settingsIds.forEach { settingsId ->
            if (services.repositoryService.exists(settingsId)) {
                (services.repositoryService.read(settingsId, false) as BaseConfiguration).let {
                    createOrUpdateConfiguration(it)
                }
            } else {
                logger.info("Skipping migration of non-existing configuration [$settingsId]")
            }
        }
    }

    /**
     * Loads all TaskAccess entities without paging and saves each one through
     * createOrUpdateConfiguration.
     */
    private fun migrateTaskAccess() {
        val params = SearchParameters().setType(Type.valueOf(TaskAccess::class.java))
        val taskAccesses : List<TaskAccess> = services.repositoryService.listEntities(params)
        for (ta in taskAccesses) {
            createOrUpdateConfiguration(ta)
        }
    }

    /**
     * The global variables entity is a single object. Each of its variables is saved as a separate
     * configuration. If the entity is absent, the step only logs.
     */
    private fun migrateGlobalVariables() {
        if (services.repositoryService.exists(GlobalVariables.GLOBAL_VARIABLES_ID)) {
            (services.repositoryService.read(GlobalVariables.GLOBAL_VARIABLES_ID) as GlobalVariables).let { globalVariables ->
                globalVariables.variables.forEach {
                    createOrUpdateConfiguration(it)
                }
            }
        } else {
            logger.info("Skipping migration of non-existing global variables")
        }
    }

    /**
     * Special days are stored under their own id, and blackouts are added. Unlike most other
     * steps, neither loop checks SQL for an existing entry first. The token of each entity is set
     * to null before it is stored.
     */
    private fun migrateCalendarEntries() {
        val sdParams = SearchParameters().setType(Type.valueOf(SpecialDay::class.java))
        val specialDays : List<SpecialDay> = services.repositoryService.listEntities(sdParams)
        for (sd in specialDays) {
            trySkipErrors { sd.let {
                it.`set$token`(null)
                services.calendarService.setSpecialDay(it.id, it)
            } }
        }

        val boParams = SearchParameters().setType(Type.valueOf(Blackout::class.java))
        val blackouts : List<Blackout> = services.repositoryService.listEntities(boParams)
        for (bo in blackouts) {
            trySkipErrors { bo.let {
                it.`set$token`(null)
                services.calendarService.addBlackout(it)
            } }
        }
    }

    /**
     * queryRepositoryId returns an optional value. The repository id is saved only when it is
     * defined, otherwise nothing is written.
     */
    private fun migrateRepositoryVersion() {
        val maybeRepositoryId = services.jcrRepositoryMetadataService.queryRepositoryId()
        if (maybeRepositoryId.isDefined()) {
            services.sqlRepositoryMetadataService
                .saveRepositoryId(maybeRepositoryId.get())
        }
    }

    /**
     * Works in two phases. Phase one inserts the releases and fills dependencies and sqlReleases.
     * Phase two updates the dependencies from those two fields.
     */
    fun migrateReleases() {
        val releaseParams = SearchParameters()
        releaseParams.setType(Type.valueOf(Release::class.java))
        releaseParams.setResultsPerPage(pageSize)
        searchAndInsertReleases(releaseParams, 0)

        searchAndUpdateDependencies()
    }

    /**
     * The safe-call chain stores a version only when JCR has a version entry for the component and
     * its version field is non-null. Otherwise the step does nothing and logs nothing.
     */
    private fun setVersion() {
        services.jcrRepositoryVersionService.readVersionOfComponent(Components.XL_RELEASE_COMPONENT)
            ?.takeIf { it.version != null }
            ?.let {
                logger.info("Setting XL Release xl_version to version ${it.version}....")
                services.sqlRepositoryVersionService.storeVersionOfComponent(Version.valueOf(Components.XL_RELEASE_COMPONENT, it.version))
            }
    }

    /**
     * Paging stops at the first page that comes back shorter than pageSize. With pageSize 100 and
     * 250 configurations, pages 0, 1 and 2 return 100, 100 and 50 items, and the loop ends. With
     * exactly 200 items, one extra empty page 2 is fetched before the loop stops.
     */
    private fun searchAndInsertSharedConfigurations(params: SearchParameters, firstPage: Long) {
        var pageNumber = firstPage
        do {
            // Logs the range of items this page covers. Page 2 with pageSize 100 logs 200 - 300
            // even if fewer items come back.
            logger.trace("Migrating ${pageNumber * pageSize} - ${(pageNumber + 1) * pageSize} shared configurations")
            params.setPage(pageNumber)
            val configurations : List<Configuration> = services.repositoryService.listEntities(params)
            configurations.forEach { conf ->
                createOrUpdateConfiguration(conf)
            }
            pageNumber++
        } while (configurations.size >= pageSize)
    }

    /**
     * Every configuration, setting, task access entry and global variable goes through here. Its
     * token is set to null on the passed object itself before createOrUpdate, so the caller's
     * instance is changed.
     */
    private fun createOrUpdateConfiguration(conf: BaseConfiguration) {
        trySkipErrors {
            logger.debug("Migrating [${conf.id}]")
            conf.`set$token`(null)
            services.sqlConfigurationRepository.createOrUpdate(conf)
        }
    }

    private fun createFolderAndTeams(rootFolder: String) {
        createFolderAndTeams0(rootFolder, 0)
    }

    /**
     * Walks the folders depth first. Each child folder on the current page is created if absent,
     * and then its whole subtree is processed before the next sibling. Nesting depth therefore
     * sets the recursion depth. Results are ordered by title so that consecutive pages are read in
     * a stable order.
     */
    private fun createFolderAndTeams0(rootFolder: String, firstPage: Long) {
        var pageNumber = firstPage
        do {
            val query = JcrQueryBuilder
                .select("*")
                .from("ci")
                .where(JcrPredicate.and(
                    JcrPredicate.`as`("ci", Type.valueOf("xlrelease.Folder")),
                    JcrPredicate.isChildNode("ci", JcrPathHelper.getAbsolutePathFromId(rootFolder))
                ))
                .orderBy("title ASC")
                .build()

            query.page = pageNumber
            query.resultsPerPage = pageSize
            val folders: List<Folder> = services.repositoryService.listEntities(query)

            folders.forEach { folder ->
                if (!services.sqlFolderRepository.exists(folder.id)) {
                    trySkipErrors {
                        logger.debug("Migrating folder [${folder.id}]")
                        // The folder, which is created under the parent id derived from its own
                        // id, and its teams are saved in one transaction. Team ids are cleared
                        // first, and then the teams are passed to saveTeamsToPlatform.
                        services.releasesTransactionTemplate.execute(object : TransactionCallback<List<Team>?> {
                            override fun doInTransaction(status: TransactionStatus): List<Team>? {
                                services.sqlFolderRepository.create(Ids.getParentId(folder.id), folder)
                                return services.jcrTeamRepository.getStoredTeams(folder.id)
                                    .onEach { it.id = null }
                                    .let { services.teamService.saveTeamsToPlatform(folder.id, it) }
                            }
                        })
                    }
                } else {
                    logger.debug("Folder [${folder.id}] has already been migrated")
                }
                createFolderAndTeams(folder.id)
            }
            pageNumber++
        } while (folders.size >= pageSize)
    }

    /**
     * For each page, only the release ids are listed, and each release is then read in full.
     * skippedReleaseCount is reset for every page, so the log reports skips page by page.
     */
    private fun searchAndInsertReleases(params: SearchParameters, firstPage: Long) {
        var pageNumber = firstPage
        var skippedReleaseCount: Int
        do {
            logger.info("Processing releases ${pageNumber * pageSize} - ${(pageNumber + 1) * pageSize}...")
            skippedReleaseCount = 0
            params.setPage(pageNumber)
            val releaseIds: List<String> = services.repositoryService.list(params)
                .map { crt -> crt.id }

            CloseableWorkDir().use {
                if (releaseIds.isNotEmpty()) {
                    releaseIds.forEach { releaseId ->
                        if (!services.sqlReleaseRepository.exists(releaseId)) {
                            logger.debug("Migrating release $releaseId")

                            trySkipErrors {
                                // The release is read with depth Int.MAX_VALUE inside the
                                // CloseableWorkDir block. Its gate dependencies are collected
                                // before the transaction starts.
                                val release = services.repositoryService.read(releaseId, Int.MAX_VALUE,
                                        WorkDirContext.get(), false) as Release
                                val releaseDependencies = release.allGates.flatMap { it.dependencies }
                                dependencies.addAll(releaseDependencies)
                                services.jcrTeamRepository.decorateWithStoredTeams(release)
                                // Everything for one release runs in one transaction: the SQL
                                // release, its map entry when it has dependencies, the task
                                // backups, the activity logs and the teams. Team ids are cleared
                                // before the teams are saved.
                                services.releasesTransactionTemplate.execute(object : TransactionCallback<List<Team>?> {
                                    override fun doInTransaction(status: TransactionStatus): List<Team> {
                                        val sqlRelease = services.sqlReleaseRepository.create(release, null)
                                        if (releaseDependencies.isNotEmpty()) {
                                            sqlReleases[releaseId] = sqlRelease
                                        }
                                        migrateTaskBackup(release)
                                        val activityLogs = services.jcrActivityLogRepository.findAllLogsOf(releaseId)
                                        migrateActivityLogs(activityLogs, releaseId)
                                        release.getTeams().forEach{it.id = null }
                                        return services.teamService.saveTeamsToPlatform(release)
                                    }
                                })

                            }
                        } else {
                            logger.debug("Release [${releaseId}] has already been migrated")
                            // A release that has already been migrated is still read from JCR. Its
                            // dependencies and its SQL copy are then still available to the
                            // dependency pass, which runs again on every run.
                            val release = services.repositoryService.read(releaseId, Int.MAX_VALUE,
                                    WorkDirContext.get(), false) as Release
                            val releaseDependencies = release.allGates.flatMap { it.dependencies }
                            dependencies.addAll(releaseDependencies)
                            if (releaseDependencies.isNotEmpty()) {
                                val sqlRelease = services.sqlReleaseRepository.findById(releaseId)
                                sqlReleases[releaseId] = sqlRelease
                            }
                            skippedReleaseCount++
                        }
                    }

                    if (skippedReleaseCount > 0) {
                        logger.info("Skipped $skippedReleaseCount releases as they have already been migrated")
                    }
                }
            }
            pageNumber++
        } while (releaseIds.size >= pageSize)
    }

    /**
     * For each task of the release that has a backup, fetches the optional backup task and upserts
     * it when it is present. Tasks without a backup are skipped.
     */
    internal fun migrateTaskBackup(release: Release) {
        release.allTasks.forEach { task ->
            if (services.jcrTaskBackup.hasBackup(task)) {
                services.jcrTaskBackup.getMeTheBackupTask(task).let { maybeBackupTask ->
                    if (maybeBackupTask.isDefined) {
                        val backupTask = maybeBackupTask.get()
                        logger.debug("Migrating backup task of [${backupTask.id}]")
                        services.sqlTaskBackupPersistence.upsertTaskBackup(backupTask)
                    }
                }
            }
        }
    }

    /**
     * Updates each collected dependency against the SQL release it belongs to. Progress is logged
     * every 100 entries: index 0 logs 0 - 100, index 100 logs 100 - 200, and so on.
     */
    private fun searchAndUpdateDependencies() {
        logger.info("Found ${dependencies.size} dependencies...")
        CloseableWorkDir().use {
            if (dependencies.isNotEmpty()) {
                dependencies.forEachIndexed { index: Int, dep: Dependency ->
                    logger.debug("Migrating dependencies for ${Ids.releaseIdFrom(dep.id)}")
                    if (index % 100 == 0) {
                        logger.info("Processing dependencies $index - ${index + 100}...")
                    }
                    trySkipErrors {
                        services.sqlDependencyRepository.update(
                            sqlReleases[Ids.releaseIdFrom(dep.id)], dep)
                    }
                }
            }
        }
    }

    /**
     * Stores each activity log entry under the given release id, with the username from the entry
     * itself. Each entry has its own trySkipErrors, so one failing entry does not stop the others.
     */
    internal fun migrateActivityLogs(activityLogs: List<ActivityLogEntry>, releaseId: String) {
        logger.debug("Migrating ${activityLogs.size} activity logs of release $releaseId")
        activityLogs.forEach { log ->
            logger.trace("Migrating activity log ${log.id}")
            trySkipErrors {
                services.sqlActivityLogRepository.log(releaseId, log, log.username)
            }
        }
    }
}
