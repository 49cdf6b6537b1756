/*
 * Runs the SQL-backed repositories against one in-memory H2 database whose schema is set up in
 * initializeTwice. The persistence objects and the adapter built there are shared by all tests,
 * and teams() builds team repositories over the same services, so every repository reads the rows
 * written by the others. The tests cover releases with dependencies, folders with teams and
 * security lookup, configurations, user profiles and calendar entries, and global roles, users,
 * versions and the repository id.
 */
package com.torrotro.xlrelease.repository.sql;

import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xlplatform.repository.sql.Database;
import com.torrotro.xlplatform.repository.sql.SqlRepositoryMetadataService;
import com.torrotro.xlplatform.security.sql.SqlPermissionEditor;
import com.torrotro.xlplatform.security.sql.SqlRoleService;
import com.torrotro.xlplatform.security.sql.SqlUserService;
import com.torrotro.xlplatform.upgrade.sql.SqlRepositoryVersionService;
import com.torrotro.xlrelease.configuration.UserProfile;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.db.sql.SqlBuilder;
import com.torrotro.xlrelease.db.sql.SqlDialectDetector;
import com.torrotro.xlrelease.domain.Configuration;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.calendar.SpecialDay;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.repository.sql.persistence.CalendarEntryPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.FolderPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;
import com.torrotro.xlrelease.repository.sql.persistence.SecurablePersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TaskPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TriggerPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.UserProfilePersistence;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.NonDecryptingPasswordEncrypter;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.torrotro.xlrelease.builder.CommentBuilder.newComment;
import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SqlRepositoriesTest {

    /**
     * DB_CLOSE_DELAY=-1 keeps this named in-memory database alive between connections, which
     * DriverManagerDataSource opens anew on each call. Without it the schema created in setup
     * would be lost.
     */
    private static final DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:mem:sqlRepositories;DB_CLOSE_DELAY=-1");
    private static final JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
    /**
     * Detected from the H2 connection after the schema is created, then passed to each persistence
     * that needs it.
     */
    private static SqlBuilder.Dialect dialect;
    private static Database database;
    private static SqlRoleService roleService;
    private static SqlPermissionEditor permissionEditor;
    private static ReleasePersistence releasePersistence;
    private static FolderPersistence folderPersistence;
    private static SqlRepositoryAdapter adapter;

    @BeforeAll
    public static void initializeTwice() {
        LocalBooter.boot();
        XLReleasePermissions.init();
        // Both schema files are applied twice, with the migrations schema first on each pass. The
        // second pass over an existing schema must not fail, or setup aborts.
        for (int i = 0; i < 2; i++) {
            new XLReleaseDbInitializer("com/torrotro/xlplatform/upgrade/sql/db/xl-migrations-schema.yaml", dataSource).init();
            new XLReleaseDbInitializer("com/torrotro/xlrelease/db/xl-release-schema.yaml", dataSource).init();
        }
        dialect = new SqlDialectDetector().detectSqlDialect(jdbcTemplate);
        database = new Database(dataSource, dialect);
        roleService = new SqlRoleService(database);
        permissionEditor = new SqlPermissionEditor(database, roleService);
        // One SecurablePersistence is shared by folder and release persistence, and
        // folderPersistence is passed into releasePersistence as well.
        SecurablePersistence securablePersistence = new SecurablePersistence(jdbcTemplate, dialect);
        folderPersistence = new FolderPersistence(securablePersistence, jdbcTemplate);
        releasePersistence = new ReleasePersistence(securablePersistence, folderPersistence, jdbcTemplate, dialect);
        // The adapter uses NonDecryptingPasswordEncrypter and a plain Validator, and is handed to
        // the repositories in the tests.
        adapter = new SqlRepositoryAdapter(releasePersistence, new DependencyPersistence(jdbcTemplate, dialect),
                new ConfigurationPersistence(jdbcTemplate), new Validator(), new NonDecryptingPasswordEncrypter());
    }

    @Test
    public void storesReleasesWithTheirPhasesTasksCommentsAndDependencies() {
        // Built from fresh persistence objects over the shared jdbcTemplate; teams() supplies the
        // team repository.
        SqlReleaseRepository releases = new SqlReleaseRepository(releasePersistence, new TaskPersistence(jdbcTemplate),
                new DependencyPersistence(jdbcTemplate, dialect), teams(), new ConfigurationPersistence(jdbcTemplate), adapter,
                new TriggerPersistence(jdbcTemplate), dialect);
        Release target = newRelease().withId("Applications/Release2").withTitle("Target").build();
        Dependency dependency = new Dependency();
        dependency.setId("Applications/Release1/Phase1/Task2/Dependency1");
        dependency.setTarget(target);
        GateTask gate = new GateTask();
        gate.setId("Applications/Release1/Phase1/Task2");
        gate.setDependencies(List.of(dependency));
        Release release = newRelease().withId("Applications/Release1").withTitle("Deploy").withPhases(newPhase().withId("Applications/Release1/Phase1")
                .withTasks(newTask().withId("Applications/Release1/Phase1/Task1").withComments(
                        newComment().withId("Applications/Release1/Phase1/Task1/Comment1").withText("done").build()).build(), gate).build()).build();

        // Release2 is not stored yet, so the dependency is saved with a target that cannot be
        // resolved.
        releases.create(release, null);
        assertTrue(releases.exists("Applications/Release1"));
        assertFalse(releases.isTemplate("Applications/Release1"));
        Release read = releases.findById("Applications/Release1");
        assertEquals("done", read.getTask("Applications/Release1/Phase1/Task1").getComments().get(0).getText());
        // Read back before Release2 exists, the dependency's target is null.
        assertEquals(null, read.getAllGates().get(0).getDependencies().get(0).getTarget());

        read.setTitle("Deploy again");
        releases.update(read);
        // Storing the target and then updating the dependency links the two, so the next read
        // resolves the target's title.
        releases.create(target, null);
        new SqlDependencyRepository(releasePersistence, new DependencyPersistence(jdbcTemplate, dialect), adapter).update(read, dependency);
        Release updated = releases.findById("Applications/Release1");
        assertEquals("Deploy again", updated.getTitle());
        assertEquals("Target", updated.getAllGates().get(0).getDependencies().get(0).getTarget().getTitle());
        // The stored target id is the plain release id.
        assertEquals("Applications/Release2", new DependencyPersistence(jdbcTemplate, dialect).findTargetId(dependency.getId()));
    }

    @Test
    public void storesFoldersWithTheirTeamsAndSecuresThem() {
        SqlFolderRepository folders = new SqlFolderRepository(folderPersistence, releasePersistence, teams(), null, null, jdbcTemplate, dialect);
        Folder folder = Type.valueOf(Folder.class).getDescriptor().newInstance("Applications/Folder1");
        folder.setTitle("Ops");
        // The folder is stored as a child of the given parent, Applications.
        folders.create("Applications", folder);
        // ops is written as a role before the team that names it is saved.
        roleService.writeRoleAssignments(List.of(new Role("1", "ops")));
        Team team = new Team();
        team.setId("Applications/Folder1/Team1");
        team.setTeamName("Release managers");
        team.setMembers(List.of("alice"));
        team.setRoles(List.of("ops"));
        team.setPermissions(List.of(XLReleasePermissions.VIEW_FOLDER.getPermissionName()));
        // Saves through a new team repository. The read below uses another new one, which still
        // sees the team because both go through the same database.
        teams().saveTeamsToPlatform("Applications/Folder1", List.of(team));

        assertEquals("Ops", folders.findById("Applications/Folder1").getTitle());
        Team read = teams().getStoredTeams("Applications/Folder1").get(0);
        assertEquals(List.of("alice"), read.getMembers());
        assertEquals(List.of("ops"), read.getRoles());
        assertEquals(List.of(XLReleasePermissions.VIEW_FOLDER.getPermissionName()), read.getPermissions());
        // Security for a release id under Folder1 resolves to Folder1. Applications/Folder2, which
        // was never created, resolves to Applications.
        assertEquals("Applications/Folder1", new SqlSecuredCis(folderPersistence, releasePersistence).getEffectiveSecuredCi("Applications/Folder1/Release5").getSecurityUid());
        assertEquals("Applications", new SqlSecuredCis(folderPersistence, releasePersistence).getEffectiveSecuredCi("Applications/Folder2").getSecurityUid());
    }

    @Test
    public void storesConfigurationsProfilesAndCalendarEntriesOnce() {
        SqlConfigurationRepository configurations = new SqlConfigurationRepository(new ConfigurationPersistence(jdbcTemplate), new TaskPersistence(jdbcTemplate), adapter);
        Configuration configuration = Type.valueOf(Configuration.class).getDescriptor().newInstance("Configuration/Custom/Configuration1");
        configuration.setTitle("Build server");
        // Calling createOrUpdate again on the same id updates the stored configuration. So
        // searching for server returns one configuration, with the new title Build server 2.
        configurations.createOrUpdate(configuration);
        configuration.setTitle("Build server 2");
        configurations.createOrUpdate(configuration);
        assertEquals(List.of("Build server 2"), configurations.findAllByTypeAndTitle(Type.valueOf(Configuration.class), "server", null, false)
                .stream().map(Configuration::getTitle).collect(java.util.stream.Collectors.toList()));

        SqlUserProfileRepository profiles = new SqlUserProfileRepository(new UserProfilePersistence(jdbcTemplate, dialect));
        UserProfile profile = Type.valueOf(UserProfile.class).getDescriptor().newInstance("Configuration/Users/Alice");
        profile.setEmail("alice@localhost");
        profiles.create(profile);
        // The profile created with the id Configuration/Users/Alice is found by the user name
        // alice.
        assertEquals("alice@localhost", profiles.findById("alice").getEmail());

        SqlCalendarEntryRepository calendar = new SqlCalendarEntryRepository(new CalendarEntryPersistence(jdbcTemplate), adapter);
        SpecialDay day = Type.valueOf(SpecialDay.class).getDescriptor().newInstance("Configuration/Calendar/SpecialDay1");
        day.setLabel("Holiday");
        // Saving the same entry twice leaves a single entry, as the check below expects.
        calendar.save(day);
        calendar.save(day);
        assertEquals(List.of("Holiday"), calendar.<SpecialDay>findAllByType(Type.valueOf(SpecialDay.class)).stream().map(SpecialDay::getLabel).collect(java.util.stream.Collectors.toList()));
    }

    @Test
    public void storesGlobalRolesPermissionsUsersVersionsAndTheRepositoryId() {
        Role admins = new Role("2", "admins");
        admins.setPrincipals(List.of("bob"));
        // Writes admins, with its one principal, as the global roles.
        roleService.writeRoleAssignments(List.of(admins));
        permissionEditor.editPermissions("global", Map.of(admins, Set.of(XLReleasePermissions.EDIT_SECURITY)));
        // getRolesFor returns only the roles that list the given principal.
        assertEquals(List.of(admins), roleService.getRolesFor("bob"));
        assertEquals(Map.of(admins, Set.of(XLReleasePermissions.EDIT_SECURITY)), permissionEditor.readPermissions("global"));

        SqlUserService users = new SqlUserService(database);
        users.create("bob", "s3cr3t");
        // The password is stored encoded, so it is checked with the service's encoder rather than
        // compared as text.
        assertTrue(SqlUserService.PASSWORD_ENCODER.matches("s3cr3t", users.read("bob").getPassword()));

        SqlRepositoryVersionService versions = new SqlRepositoryVersionService(database);
        versions.storeVersionOfComponent(Version.valueOf("xl-release", "8.5.0"));
        // After a second version is stored for the same component, the read returns the later one,
        // 9.0.0.
        versions.storeVersionOfComponent(Version.valueOf("xl-release", "9.0.0"));
        assertEquals("9.0.0", versions.readVersionOfComponent("xl-release").getVersion());
        SqlRepositoryMetadataService metadata = new SqlRepositoryMetadataService(database);
        metadata.saveRepositoryId("repo-1");
        assertEquals("repo-1", metadata.queryRepositoryId().get());
    }

    /**
     * Each call builds a new team repository over the shared permission editor, role service and
     * persistence, so data saved through one instance is read back through another.
     */
    private static SqlTeamRepository teams() {
        return new SqlTeamRepository(permissionEditor, roleService, new SqlSecuredCis(folderPersistence, releasePersistence));
    }
}
