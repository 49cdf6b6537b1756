/*
 * Builds a Jackrabbit JCR repository and an H2 archive database under a temporary home, then runs
 * the migrator's start twice, each time in a child JVM, and checks the H2 databases it writes.
 * fillJcr stores users, a role and its permission, configuration items, folders, a team, releases,
 * activity logs, the repository id and a version, then shuts the repository down before any
 * migration runs. The first run has no migrator config file, so it has no archive database and
 * only the JCR content moves. It also hits one release that can't be migrated. The second run adds
 * an xl.archive config and must skip the releases the first run already copied.
 */
package com.torrotro.xlrelease.migrator

import com.torrotro.deployit.XlpJcrRepositoryConfig
import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryConfigurationFactoryBean
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer
import com.torrotro.deployit.plugin.api.reflect.Type
import com.torrotro.deployit.plugin.api.udm.ConfigurationItem
import com.torrotro.deployit.repository.JcrRepositoryService
import com.torrotro.deployit.security.JcrPermissionEditor
import com.torrotro.deployit.security.JcrRoleService
import com.torrotro.deployit.security.Role
import com.torrotro.deployit.server.api.upgrade.Version
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.xlplatform.repository.JcrRepositoryMetadataService
import com.torrotro.xlplatform.repository.sql.Database
import com.torrotro.xlplatform.security.sql.SqlPermissionEditor
import com.torrotro.xlplatform.security.sql.SqlRoleService
import com.torrotro.xlplatform.security.sql.SqlUserService
import com.torrotro.xlplatform.upgrade.JcrRepositoryVersionService
import com.torrotro.xlrelease.builder.PhaseBuilder.newPhase
import com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease
import com.torrotro.xlrelease.builder.TaskBuilder.newTask
import com.torrotro.xlrelease.configuration.TaskAccess
import com.torrotro.xlrelease.configuration.UserProfile
import com.torrotro.xlrelease.db.XLReleaseDbInitializer
import com.torrotro.xlrelease.db.sql.SqlBuilder
import com.torrotro.xlrelease.domain.ActivityLogEntry
import com.torrotro.xlrelease.domain.BaseConfiguration
import com.torrotro.xlrelease.domain.Configuration
import com.torrotro.xlrelease.domain.Dependency
import com.torrotro.xlrelease.domain.GateTask
import com.torrotro.xlrelease.domain.Team
import com.torrotro.xlrelease.domain.calendar.Blackout
import com.torrotro.xlrelease.domain.calendar.SpecialDay
import com.torrotro.xlrelease.domain.folder.Folder
import com.torrotro.xlrelease.domain.status.ReleaseStatus
import com.torrotro.xlrelease.domain.variables.GlobalVariables
import com.torrotro.xlrelease.domain.variables.StringVariable
import com.torrotro.xlrelease.migrator.config.NoLicenseService
import com.torrotro.xlrelease.repository.JcrActivityLogRepository
import com.torrotro.xlrelease.repository.jcr.JcrTeamRepository
import com.torrotro.xlrelease.security.XLReleasePermissions
import com.torrotro.xlrelease.service.CiIdService
import com.typesafe.config.ConfigFactory
import org.apache.jackrabbit.api.JackrabbitSession
import org.apache.jackrabbit.core.ExtendedRepositoryImpl
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.springframework.jdbc.core.JdbcTemplate
import org.springframework.jdbc.datasource.DriverManagerDataSource
import java.io.File
import java.util.Date
import javax.crypto.KeyGenerator

class SqlMigratorAppTest {

    /**
     * JUnit gives each test a fresh directory, so every database and repository file lives under
     * this home and nothing is left over from earlier runs.
     */
    @TempDir
    lateinit var home: File

    @Test
    fun `M1 and M2 migrate a JCR installation into SQL once, skipping a release that fails`() {
        File(home, "conf").mkdirs()
        // migrate puts the conf directory, taken relative to the home, first on the child's
        // classpath, so files written here reach the migrator.
        File(home, "conf/xl-release-server.conf").writeText("repository.keystore.password=changeit\n")
        // The migrator reads archived releases from this H2 file. Release9 exists only here and
        // not in JCR, so it can reach the new archive only through ArchivedReleasesMigrator.
        val archive = JdbcTemplate(DriverManagerDataSource("jdbc:h2:file:${home.path}/repository/xl-release-archive", "sa", ""))
        XLReleaseDbInitializer("com/torrotro/xlrelease/db/archivingTables.yaml", archive.dataSource!!).init()
        archive.update("INSERT INTO REPORT_RELEASES (RELEASEID, RELEASEJSON) VALUES (?, ?)", "Applications/Release9", "{\"id\":\"Applications/Release9\"}")
        fillJcr()

        // With --skip-errors the failing Release4 is logged and the run goes on, but the exit code
        // is still 1. The output is passed as the assertion message so a failure shows the child's
        // log.
        val first = migrate("--skip-errors")
        assertEquals(1, first.first, first.second)
        assertTrue(first.second.contains("Skipped an error"), first.second)
        // No archive database is set up yet, so this file must not exist after the first run.
        assertFalse(File(home, "repository/new-archive.mv.db").exists())

        // The relative H2 URL ./repository/new-archive resolves against the child's working
        // directory, which migrate sets to the home, so it matches the absolute path read back
        // below.
        File(home, "conf/xl-release-sql-migrator.conf").writeText("xl.archive { db-url = \"jdbc:h2:file:./repository/new-archive\", " +
                "db-driver-classname = \"org.h2.Driver\", db-username = \"sa\", db-password = \"\" }\n")
        val second = migrate("--skip-errors")
        // Release1, Release2 and Release3 were copied by the first run, which gives the three
        // skipped releases.
        assertTrue(second.second.contains("Skipped 3 releases as they have already been migrated"), second.second)

        // The migrated SQL data is read from the H2 file repository/xl-release under the home.
        val sql = JdbcTemplate(DriverManagerDataSource("jdbc:h2:file:${home.path}/repository/xl-release", "sa", ""))
        fun count(table: String) = sql.queryForObject("SELECT COUNT(*) FROM $table", Int::class.java)
        val database = Database(sql.dataSource!!, SqlBuilder.H2Dialect())
        // The password is stored encoded, so it is checked by matching against the encoder rather
        // than by comparing strings.
        assertTrue(SqlUserService.PASSWORD_ENCODER.matches("alice-pw", SqlUserService(database).read("alice").password))
        // Both JCR users are there, but only one of them had a user profile.
        assertEquals(2, count("XL_USERS"))
        assertEquals(1, count("XLR_USER_PROFILES"))
        val roleService = SqlRoleService(database)
        assertEquals(listOf("ops"), roleService.roles.map { it.name })
        // The global permission written in fillJcr gives exactly one role entry, holding only
        // EDIT_SECURITY.
        assertEquals(setOf(XLReleasePermissions.EDIT_SECURITY), SqlPermissionEditor(database, roleService).readPermissions("global").values.single())
        // The eight rows come from the configuration items created in fillJcr, the five settings
        // items among them.
        assertEquals(8, count("XLR_CONFIGURATIONS"))
        // The two folders are Folder1 and the nested Folder2.
        assertEquals(2, count("XLR_FOLDERS"))
        // The team saved on Folder1 turns up as a role assignment on that folder, under the team's
        // name.
        assertEquals(listOf("Folder team"), roleService.readRoleAssignments("Applications/Folder1").map { it.name })
        // One special day and one blackout.
        assertEquals(2, count("XLR_CALENDAR_ENTRIES"))
        assertEquals("repo-1", sql.queryForObject("SELECT VAL FROM XL_METADATA", String::class.java))
        assertEquals("9.0.0", sql.queryForObject("SELECT VERSION FROM XL_VERSION", String::class.java))
        // Release4 is missing because it failed to migrate, and Release9 is missing because it
        // exists only in the archive database. ORDER BY makes the list order fixed.
        assertEquals(listOf("Applications/Folder1/Release1", "Applications/Release2", "Applications/Release3"),
                sql.queryForList("SELECT ID FROM XLR_RELEASES ORDER BY ID", String::class.java))
        // The gate task in Release2 holds the one dependency, and it points at Release3.
        assertEquals("Applications/Release3", sql.queryForObject("SELECT TARGET_ID FROM XLR_DEPENDENCIES", String::class.java))
        // These are Release3's two entries, created and started. Release9's entry is not counted
        // here.
        assertEquals(2, count("XLR_ACTIVITY_LOGS"))
        // The one backup row comes from the task stored under Release3's Task1 with the id suffix
        // backup.
        assertEquals(1, count("XLR_TASK_BACKUPS"))

        val newArchive = JdbcTemplate(DriverManagerDataSource("jdbc:h2:file:${home.path}/repository/new-archive", "sa", ""))
        // The release JSON is copied byte for byte from the archive database filled at the start.
        assertEquals("{\"id\":\"Applications/Release9\"}", newArchive.queryForObject("SELECT RELEASEJSON FROM REPORT_RELEASES", String::class.java))
        // This checks that the activity log written in JCR for Release9 went into the new archive
        // with that release.
        assertTrue(newArchive.queryForObject("SELECT LOGSJSON FROM REPORT_ACTIVITY_LOGS", String::class.java).contains("archived"))
    }

    /**
     * Runs the migrator's start in its own JVM with the home as working directory.
     */
    private fun migrate(vararg args: String): Pair<Int, String> {
        // Starts the java binary of the running JDK with the test classpath, prefixed by conf, and
        // appends the given arguments after the main class name.
        val process = ProcessBuilder(listOf(File(System.getProperty("java.home"), "bin/java").path, "-cp",
                "conf" + File.pathSeparator + System.getProperty("java.class.path"), SqlMigratorApp::class.java.name) + args)
                .directory(home).redirectErrorStream(true).start()
        // The output is read to its end before waitFor, so the child never blocks on a full pipe
        // while the test waits for it to exit.
        val output = process.inputStream.bufferedReader().readText()
        return Pair(process.waitFor(), output)
    }

    /**
     * Writes every item the migration test checks into a Jackrabbit repository under
     * home/repository. The repository is shut down in finally, even if writing fails.
     */
    private fun fillJcr() {
        // Must run before any ci() call, since ci looks up type descriptors through Type.valueOf.
        LocalBooter.boot()
        XLReleasePermissions.init()
        val config = XlpJcrRepositoryConfig("xl-release", ConfigFactory.parseMap(mapOf("home" to File(home, "repository").path)))
        // `object` is quoted because object is a Kotlin keyword. It reads the factory bean's
        // product, the repository configuration.
        val repository = ExtendedRepositoryImpl.create(JackrabbitRepositoryConfigurationFactoryBean(config, false).`object`)
        try {
            JackrabbitRepositoryInitializer(config).init(repository)
            val jcr = JcrTemplate(repository, XlpJcrRepositoryConfig.jcrAdminCredentials().creds())
            // Each run encrypts passwords with a freshly generated random AES key.
            val repositoryService = JcrRepositoryService(jcr, PasswordEncrypter(KeyGenerator.getInstance("AES").generateKey()), NoLicenseService())
            // The two users are created straight through Jackrabbit's user manager inside a
            // session.
            jcr.execute { session -> (session as JackrabbitSession).userManager.run { createUser("alice", "alice-pw"); createUser("bob", "bob-pw") } }
            val roleService = JcrRoleService(jcr)
            val permissionEditor = JcrPermissionEditor(jcr, roleService)
            // The ops role has one principal, the first user, and the SQL test later expects it as
            // the only role.
            val ops = Role("1", "ops").apply { principals = listOf("alice") }
            roleService.writeRoleAssignments(JcrRoleService.GLOBAL, listOf(ops))
            permissionEditor.editPermissions(JcrRoleService.GLOBAL, mapOf(ops to setOf(XLReleasePermissions.EDIT_SECURITY)))

            val globalVariables = ci<GlobalVariables>(GlobalVariables.GLOBAL_VARIABLES_ID)
            globalVariables.variables = listOf(ci<StringVariable>(GlobalVariables.GLOBAL_VARIABLES_ID + "/Variable1").apply { key = "env"; value = "prod" })
            // These five settings items are created together with the other configuration items in
            // the next call.
            val settings = listOf("settings/ArchivingSettings", "settings/PollingSettings", "reports/ReportsSettings", "mail/SmtpServer",
                    "mail/EmailNotificationSettings").map { ci<BaseConfiguration>("Configuration/$it") }
            repositoryService.create(ci<UserProfile>("Configuration/Users/Alice").apply { email = "alice@localhost" },
                    ci<Configuration>("Configuration/Custom/Configuration1").apply { title = "Build server" },
                    ci<TaskAccess>("Configuration/settings/TaskAccess1").apply { taskType = "xlrelease.ScriptTask" },
                    globalVariables, ci<SpecialDay>("Configuration/Calendar/SpecialDay1").apply { label = "Holiday" },
                    ci<Blackout>("Configuration/Calendar/Blackout1").apply { label = "Freeze" },
                    ci<Folder>("Applications/Folder1").apply { title = "Ops" }, ci<Folder>("Applications/Folder1/Folder2").apply { title = "Web" },
                    *settings.toTypedArray())
            // This team has the second user as its member. The SQL test reads it back as a role
            // assignment named Folder team on Folder1.
            val folderTeam = Team().apply { id = "Applications/Folder1/Team1"; teamName = "Folder team"; members = listOf("bob") }
            // Only the team's platform side, roles and permissions, is saved here. The first
            // constructor argument is null.
            JcrTeamRepository(null, permissionEditor, roleService).saveTeamsToPlatform("Applications/Folder1", listOf(folderTeam))

            // Release1 sits inside Folder1 and is in progress, with one phase and one task.
            val inProgress = newRelease().withId("Applications/Folder1/Release1").withStatus(ReleaseStatus.IN_PROGRESS)
                    .withPhases(newPhase().withId("Applications/Folder1/Release1/Phase1").withTasks(
                            newTask().withId("Applications/Folder1/Release1/Phase1/Task1").build()).build()).build()
            val target = newRelease().withId("Applications/Release3").withPhases(newPhase().withId("Applications/Release3/Phase1").withTasks(
                    newTask().withId("Applications/Release3/Phase1/Task1").withTitle("Deploy").build()).build()).build()
            // The gate task's dependency holds the Release3 object itself, which the SQL side
            // stores as TARGET_ID Applications/Release3.
            val gate = ci<GateTask>("Applications/Release2/Phase1/Task1").apply {
                dependencies = listOf(ci<Dependency>("Applications/Release2/Phase1/Task1/Dependency1").apply { this.target = target })
            }
            val dependent = newRelease().withId("Applications/Release2").withPhases(newPhase().withId("Applications/Release2/Phase1").withTasks(gate).build()).build()
            // Release4 has no phases. It is made to fail by the role assignments below.
            val failing = newRelease().withId("Applications/Release4").build()
            repositoryService.create(inProgress, target, dependent, failing)
            // Stored as a child of Release3's Task1. This is the item that becomes the single task
            // backup row.
            repositoryService.create(newTask().withId("Applications/Release3/Phase1/Task1/backup").withTitle("Deploy before").build())
            // Two teams of one name can't be saved: this release fails to migrate
            roleService.writeRoleAssignments("Applications/Release4", listOf(Role("Team\$1", "Same"), Role("Team\$2", "Same")))

            var logId = 0
            // Ids are the parent id, a slash, the type name and a counter. The counter is
            // incremented before use, so the first entry under parent P ends in 1 and the second
            // in 2.
            val activityLogs = JcrActivityLogRepository(CiIdService { type, parentId -> parentId + "/" + type.name + ++logId }, repositoryService)
            activityLogs.log("Applications/Release3", listOf(log("created"), log("started")), "alice")
            // Release9 has no release in JCR. Its log exists so the archive migration has activity
            // logs to copy alongside the archived release JSON.
            activityLogs.log("Applications/Release9", listOf(log("archived")), "alice")
            JcrRepositoryMetadataService(jcr).saveRepositoryId("repo-1")
            JcrRepositoryVersionService(jcr).storeVersionOfComponent(Version.valueOf("xl-release", "9.0.0"))
        } finally {
            // Runs whether or not filling succeeds, so the repository is closed before migrate
            // starts a child JVM on the same directory.
            repository.shutdown()
        }
    }

    /**
     * Builds an activity log entry with no id, stamped with the current time.
     */
    private fun log(message: String) = ci<ActivityLogEntry>(null).apply { this.message = message; eventTime = Date() }

    /**
     * Creates a new, empty configuration item of the reified type T through its type descriptor,
     * with the given id, which may be null.
     */
    private inline fun <reified T : ConfigurationItem> ci(id: String?): T = Type.valueOf(T::class.java).descriptor.newInstance(id)
}
