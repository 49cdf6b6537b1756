/*
 * Runs the Jackrabbit-backed repositories against one embedded repository in a temporary
 * directory, plus an in-memory H2 archive database. startRepository builds the shared services
 * once, and every test writes through them, so data stored by one test stays visible to the
 * others. The tests cover activity logs, teams, paged queries, release storage with task backups,
 * users, roles and permissions, version and metadata records, and the licence and conflict checks
 * on writes. stopRepository shuts the repository down after all tests.
 */
package com.torrotro.xlrelease.repository.jcr;

import com.torrotro.deployit.XlpJcrRepositoryConfig;
import com.torrotro.deployit.booter.local.LocalBooter;
import com.torrotro.deployit.exception.NotFoundException;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryConfigurationFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.repository.ChangeSet;
import com.torrotro.deployit.repository.ItemConflictException;
import com.torrotro.deployit.repository.JcrPathHelper;
import com.torrotro.deployit.repository.JcrRepositoryService;
import com.torrotro.deployit.repository.NodeReaderBridge;
import com.torrotro.deployit.repository.QueryTemplate;
import com.torrotro.deployit.repository.SearchParameters;
import com.torrotro.deployit.security.JackrabbitUserService;
import com.torrotro.deployit.security.JcrPermissionEditor;
import com.torrotro.deployit.security.JcrRoleService;
import com.torrotro.deployit.security.Role;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.util.PasswordEncrypter;
import com.torrotro.license.service.LicenseService;
import com.torrotro.xlplatform.repository.JcrRepositoryMetadataService;
import com.torrotro.xlplatform.upgrade.JcrRepositoryVersionService;
import com.torrotro.xlrelease.db.ArchivedReleases;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.db.sql.SqlDialectDetector;
import com.torrotro.xlrelease.domain.ActivityLogEntry;
import com.torrotro.xlrelease.domain.Dependency;
import com.torrotro.xlrelease.domain.GateTask;
import com.torrotro.xlrelease.domain.Release;
import com.torrotro.xlrelease.domain.Task;
import com.torrotro.xlrelease.domain.Team;
import com.torrotro.xlrelease.domain.folder.Folder;
import com.torrotro.xlrelease.repository.JcrActivityLogRepository;
import com.torrotro.xlrelease.repository.JcrTaskBackup;
import com.torrotro.xlrelease.repository.query.JcrPredicate;
import com.torrotro.xlrelease.repository.query.JcrQueryBuilder;
import com.torrotro.xlrelease.repository.spi.JcrRepositoryQueries;
import com.torrotro.xlrelease.security.XLReleasePermissions;
import com.torrotro.xlrelease.service.JcrCiIdService;
import com.typesafe.config.ConfigFactory;
import org.apache.jackrabbit.api.JackrabbitSession;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import javax.crypto.KeyGenerator;
import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import static com.torrotro.xlrelease.builder.CommentBuilder.newComment;
import static com.torrotro.xlrelease.builder.PhaseBuilder.newPhase;
import static com.torrotro.xlrelease.builder.ReleaseBuilder.newRelease;
import static com.torrotro.xlrelease.builder.TaskBuilder.newTask;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class JcrRepositoriesTest {

    /**
     * Because the field is static, JUnit injects one temporary directory for the whole class and
     * removes it after the tests. The repository home is a subdirectory of it.
     */
    @TempDir
    static File home;
    /**
     * Shared by all tests and shut down in stopRepository; every service below reads and writes
     * through this one instance.
     */
    private static RepositoryImpl repository;
    private static JcrTemplate jcrTemplate;
    private static JcrRepositoryService repositoryService;
    private static JcrCiIdService ciIdService;
    private static JcrRoleService roleService;
    private static JcrPermissionEditor permissionEditor;

    @BeforeAll
    public static void startRepository() throws Exception {
        LocalBooter.boot();
        XLReleasePermissions.init();
        // The encrypter is initialised only when no instance exists yet, with a freshly generated
        // AES key, so an instance set up earlier in the same JVM is reused.
        if (PasswordEncrypter.getInstance() == null) {
            PasswordEncrypter.init(KeyGenerator.getInstance("AES").generateKey());
        }
        XlpJcrRepositoryConfig config = new XlpJcrRepositoryConfig("xl-release", ConfigFactory.parseMap(Map.of("home", new File(home, "repository").getPath())));
        repository = RepositoryImpl.create(new JackrabbitRepositoryConfigurationFactoryBean(config, false).getObject());
        new JackrabbitRepositoryInitializer(config).init(repository);
        // Runs the initializer a second time on the same repository. This must not fail, or setup
        // aborts and no test runs.
        new JackrabbitRepositoryInitializer(config).init(repository);
        jcrTemplate = new JcrTemplate(repository, XlpJcrRepositoryConfig.jcrAdminCredentials().creds());
        // The licence proxy is built with null, so it never throws and writes through this service
        // pass the licence check. The unlicensed service in
        // refusesWritesWithoutLicenceAndConflictingOrMissingItems is built the other way.
        repositoryService = new JcrRepositoryService(jcrTemplate, PasswordEncrypter.getInstance(), license(null));
        repositoryService.setReuseNodeReaderContext(false);
        // DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive after its last connection
        // closes. DriverManagerDataSource opens a new connection on each call, so without this
        // setting the archive tables created next would be lost.
        DriverManagerDataSource archive = new DriverManagerDataSource("jdbc:h2:mem:jcrArchive;DB_CLOSE_DELAY=-1");
        new XLReleaseDbInitializer("com/torrotro/xlrelease/db/archivingTables.yaml", archive).init();
        JdbcTemplate jdbcTemplate = new JdbcTemplate(archive);
        // The id service gets the JCR repository, access to the archived releases table, and the
        // JCR queries. It uses the SQL dialect detected from the H2 connection.
        ciIdService = new JcrCiIdService(repositoryService, new ArchivedReleases(jdbcTemplate, new SqlDialectDetector().detectSqlDialect(jdbcTemplate)),
                new JcrRepositoryQueries(repositoryService));
        roleService = new JcrRoleService(jcrTemplate);
        // Built on roleService, which is why the permission tests first write role assignments
        // through that service.
        permissionEditor = new JcrPermissionEditor(jcrTemplate, roleService);
    }

    @AfterAll
    public static void stopRepository() {
        repository.shutdown();
    }

    @Test
    public void L1_logsFindsMovesAndDeletesActivityLogs() {
        JcrActivityLogRepository logs = new JcrActivityLogRepository(ciIdService, repositoryService);
        // Two log calls for the same release append to each other: the second call's single entry
        // follows the first call's two, giving created, started, completed.
        logs.log("Applications/Folder1/Release1", List.of(entry("created"), entry("started")), "alice");
        logs.log("Applications/Folder1/Release1", List.of(entry("completed")), "bob");
        List<ActivityLogEntry> found = logs.findAllLogsOf("Applications/Folder1/Release1");
        assertEquals(List.of("created", "started", "completed"), found.stream().map(ActivityLogEntry::getMessage).collect(Collectors.toList()));
        // Each stored entry gets its own id, so three entries give three distinct ids.
        assertEquals(3, found.stream().map(ActivityLogEntry::getId).distinct().count());
        assertEquals("bob", found.get(2).getUsername());

        // Moving re-homes all three entries under the new release id and leaves none under the old
        // one.
        logs.move("Applications/Folder1/Release1", "Applications/Release2");
        assertEquals(3, logs.findAllLogsOf("Applications/Release2").size());
        assertTrue(logs.findAllLogsOf("Applications/Folder1/Release1").isEmpty());
        // Moving the logs of a release that has none is expected to finish without error and to
        // create nothing at the target.
        logs.move("Applications/Release3", "Applications/Release4");
        assertTrue(logs.findAllLogsOf("Applications/Release4").isEmpty());
        logs.delete("Applications/Release2");
        assertTrue(logs.findAllLogsOf("Applications/Release2").isEmpty());
        // A fresh Release id generated under Applications is expected to start with
        // Applications/Release.
        assertTrue(ciIdService.getUniqueId(Type.valueOf(Release.class), "Applications").startsWith("Applications/Release"));
    }

    @Test
    public void L2_storesTeamsOfFoldersAndReleases() {
        JcrTeamRepository teams = new JcrTeamRepository(ciIdService, permissionEditor, roleService);
        // Only ops is written as a global role; the roles of the team created next are checked
        // against it.
        roleService.writeRoleAssignments(JcrRoleService.GLOBAL, List.of(new Role("1", "ops")));
        Team owners = teams.create("Applications/Folder2", team("Owners", "ops", "ghost"));
        // Of the requested roles ops and ghost, only ops, the role written above, is kept.
        assertEquals(List.of("ops"), owners.getRoles());
        Team testers = teams.create("Applications/Folder2/Release5", team("Testers"));
        // A team created with no roles and no permissions is read back with the single permission
        // "dummy".
        assertEquals(List.of("dummy"), teams.getStoredTeams("Applications/Folder2/Release5").get(0).getPermissions());

        owners.setMembers(List.of("carol"));
        teams.update(owners);
        assertEquals(List.of(owners), teams.getStoredTeams("Applications/Folder2"));
        // A list holding two teams named Owners is expected to be rejected with
        // IllegalArgumentException. Saving to Applications/Folder3 on the next line is expected to
        // be rejected the same way.
        assertThrows(IllegalArgumentException.class, () -> teams.saveTeamsToPlatform("Applications/Folder2", List.of(owners, team("Owners"))));
        assertThrows(IllegalArgumentException.class, () -> teams.saveTeamsToPlatform("Applications/Folder3", List.of(owners)));

        teams.delete(testers.getId());
        assertTrue(permissionEditor.readPermissions("Applications/Folder2/Release5").isEmpty());
        Release release = newRelease().withId("Applications/Folder2/Release5").build();
        // After the testers team is deleted the release has no permissions of its own, so
        // decorating it is expected to yield the Owners team of its parent folder
        // Applications/Folder2.
        teams.decorateWithEffectiveTeams(release);
        assertEquals(List.of(owners), release.getTeams());
    }

    @Test
    public void L3_runsJcrQueriesPageByPage() {
        // One call creates both the parent folder and a child folder; the folder search at the end
        // finds the child.
        repositoryService.create(folder("Applications/Folder3"), folder("Applications/Folder3/Folder4"));
        for (String title : List.of("c", "a", "e", "d", "b")) {
            repositoryService.create(newRelease().withId("Applications/Folder3/Release" + title).withTitle(title).build());
        }
        // Selects releases that are direct children of Folder3 and whose title is not e, sorted by
        // title. With the titles c, a, e, d, b this leaves a, b, c, d.
        QueryTemplate query = JcrQueryBuilder.select("*").from("ci").where(JcrPredicate.and(
                JcrPredicate.as("ci", Release.class),
                JcrPredicate.isChildNode("ci", JcrPathHelper.getAbsolutePathFromId("Applications/Folder3")),
                JcrPredicate.notEqual("ci.[title]", "e"))).orderBy("title ASC").build();
        query.setResultsPerPage(2);
        List<List<String>> pages = new ArrayList<>();
        // With two results per page, page 0 gives a and b, page 1 gives c and d, and page 2 lies
        // past the four matches and comes back empty.
        for (long page = 0; page < 3; page++) {
            query.setPage(page);
            pages.add(repositoryService.<Release>listEntities(query).stream().map(Release::getTitle).collect(Collectors.toList()));
        }
        assertEquals(List.of(List.of("a", "b"), List.of("c", "d"), List.of()), pages);

        SearchParameters folders = new SearchParameters().setType(Type.valueOf(Folder.class)).setParent("Applications/Folder3");
        // The folder search is limited to one result, and Folder4 is the only folder under
        // Folder3.
        assertEquals("Applications/Folder3/Folder4", repositoryService.list(folders.setResultsPerPage(1)).get(0).getId());
    }

    @Test
    public void L4_readsAStoredReleaseWithItsPhasesAndTasks() {
        // A fixed millisecond value is used so the start date can be compared for equality after
        // the round trip.
        Date start = new Date(1600000000000L);
        // The dependency id extends the gate task id. Its target release is stored on the next
        // line, so it can be resolved when the release is read back.
        Dependency dependency = Type.valueOf(Dependency.class).getDescriptor().newInstance("Applications/Release6/Phase1/Task2/Dependency1");
        repositoryService.create(newRelease().withId("Applications/Release7").withTitle("Target").build());
        dependency.setTarget(newRelease().withId("Applications/Release7").build());
        GateTask gate = Type.valueOf(GateTask.class).getDescriptor().newInstance("Applications/Release6/Phase1/Task2");
        gate.setDependencies(List.of(dependency));
        Release release = newRelease().withId("Applications/Release6").withTitle("Deploy").withStartDate(start).withTags("web", "db")
                .withPhases(newPhase().withId("Applications/Release6/Phase1").withTitle("QA").withTasks(newTask().withId("Applications/Release6/Phase1/Task1")
                        .withComments(newComment().withId("Applications/Release6/Phase1/Task1/Comment1").withText("done").build()).build(), gate).build()).build();
        // Set as plain text here; the raw property check below expects it to be stored in
        // encrypted form.
        release.setScriptUserPassword("s3cr3t");
        repositoryService.create(release);

        // Reads the stored node directly through NodeReaderBridge inside a session, rather than
        // through repositoryService.read.
        Release read = jcrTemplate.execute(session -> NodeReaderBridge.read(session, session.getNode("/Applications/Release6")));
        assertEquals(List.of("Deploy", start, List.of("web", "db"), "QA", "s3cr3t"), List.of(read.getTitle(), read.getStartDate(), read.getTags(),
                read.getPhases().get(0).getTitle(), read.getScriptUserPassword()));
        assertEquals("done", read.getTask("Applications/Release6/Phase1/Task1").getComments().get(0).getText());
        // The dependency target resolves to the stored Release7, so its title Target is available
        // after the read.
        assertEquals("Target", read.getAllGates().get(0).getDependencies().get(0).getTarget().getTitle());
        // The raw JCR property starts with "{aes}", while the object read above returns the plain
        // password.
        assertTrue(jcrTemplate.execute(session -> session.getProperty("/Applications/Release6/scriptUserPassword").getString()).startsWith("{aes}"));

        Task task = read.getTask("Applications/Release6/Phase1/Task1");
        // A backup task is stored under the id that JcrTaskBackup.backupId derives from the task,
        // with the title Before to tell it apart.
        Task backup = newTask().withId(JcrTaskBackup.backupId(task)).withTitle("Before").build();
        repositoryService.create(backup);
        // Removing the gate from the phase and updating the release through a change set deletes
        // the gate's stored node, leaving one task.
        read.getPhases().get(0).getTasks().remove(gate);
        read.setTitle("Deploy again");
        ChangeSet changeSet = new ChangeSet();
        changeSet.update(read);
        repositoryService.execute(changeSet);
        Release updated = repositoryService.read("Applications/Release6");
        assertEquals("Deploy again", updated.getTitle());
        assertEquals(1, updated.getAllTasks().size());
        assertFalse(repositoryService.exists(gate.getId()));
        // The backup is expected to come back with the original task id, not the backup id, and
        // with the backup's title.
        Task restored = new JcrTaskBackup(jcrTemplate, repositoryService).getMeTheBackupTask(task).get();
        assertEquals(List.of(task.getId(), "Before"), List.of(restored.getId(), restored.getTitle()));
    }

    @Test
    public void listsTheUsersOfJackrabbitAndChangesTheirPasswords() {
        // The user is created directly through Jackrabbit's user manager in a session, outside the
        // service under test.
        jcrTemplate.execute(session -> ((JackrabbitSession) session).getUserManager().createUser("alice", "old"));
        JackrabbitUserService users = new JackrabbitUserService(jcrTemplate);
        // Expected to list the new user and jcr_admin, in this order.
        assertEquals(List.of("alice", "jcr_admin"), users.listUsernames());
        // The third argument is the current password. A wrong one is rejected; the right one
        // changes the password; after that the old password is rejected too.
        assertThrows(IllegalArgumentException.class, () -> users.modifyPassword("alice", "new", "wrong"));
        users.modifyPassword("alice", "new", "old");
        assertThrows(IllegalArgumentException.class, () -> users.modifyPassword("alice", "newer", "old"));
    }

    @Test
    public void keepsGlobalPermissionsVersionsAndTheRepositoryId() {
        Role admins = new Role("2", "admins");
        admins.setPrincipals(List.of("dave"));
        // Writes ops and admins as global roles. Only admins lists the principal, so only admins
        // is returned for it on the next check.
        roleService.writeRoleAssignments(JcrRoleService.GLOBAL, List.of(new Role("1", "ops"), admins));
        permissionEditor.editPermissions("global", Map.of(admins, Set.of(XLReleasePermissions.EDIT_SECURITY)));
        assertEquals(List.of(admins), roleService.getRolesFor("dave"));
        assertEquals(Map.of(admins, Set.of(XLReleasePermissions.EDIT_SECURITY)), permissionEditor.readPermissions("global"));
        // Looking up a role name that was never written throws NotFoundException.
        assertThrows(NotFoundException.class, () -> roleService.getRoleForRoleName("nobody"));

        JcrRepositoryVersionService versions = new JcrRepositoryVersionService(jcrTemplate);
        // Before the first store, no version exists for the component, so the read returns null.
        assertNull(versions.readVersionOfComponent("xl-release"));
        versions.storeVersionOfComponent(Version.valueOf("xl-release", "8.5.0"));
        assertEquals("8.5.0", versions.readVersionOfComponent("xl-release").getVersion());
        JcrRepositoryMetadataService metadata = new JcrRepositoryMetadataService(jcrTemplate);
        // The repository id is empty until saveRepositoryId is called.
        assertTrue(metadata.queryRepositoryId().isEmpty());
        metadata.saveRepositoryId("repo-1");
        assertEquals("repo-1", metadata.queryRepositoryId().get());
    }

    @Test
    public void refusesWritesWithoutLicenceAndConflictingOrMissingItems() {
        // This service has no password encrypter, and its licence throws from validate. So create
        // is expected to fail with that IllegalStateException and to store nothing.
        JcrRepositoryService unlicensed = new JcrRepositoryService(jcrTemplate, null, license(new IllegalStateException()));
        assertThrows(IllegalStateException.class, () -> unlicensed.create(folder("Applications/Folder9")));
        assertFalse(repositoryService.exists("Applications/Folder9"));
        repositoryService.create(folder("Applications/Folder9"));
        // A second create with the same id is expected to raise ItemConflictException.
        assertThrows(ItemConflictException.class, () -> repositoryService.create(folder("Applications/Folder9")));
        assertThrows(NotFoundException.class, () -> repositoryService.read("Applications/Folder10"));
        // Creating an item whose parent, Folder10, does not exist is refused with
        // NotFoundException.
        assertThrows(NotFoundException.class, () -> repositoryService.create(folder("Applications/Folder10/Folder11")));
        ChangeSet changeSet = new ChangeSet();
        changeSet.create(folder("Applications/Folder12"));
        changeSet.update(folder("Applications/Folder13"));
        // The change set fails because Folder13 does not exist to be updated. Folder12 from the
        // same set is not stored either, so the set is applied all or nothing.
        assertThrows(NotFoundException.class, () -> repositoryService.execute(changeSet));
        assertFalse(repositoryService.exists("Applications/Folder12"));
    }

    /**
     * Builds a LicenseService proxy whose methods all return null. When invalid is not null, calls
     * to validate throw it instead.
     */
    private static LicenseService license(RuntimeException invalid) {
        return (LicenseService) Proxy.newProxyInstance(LicenseService.class.getClassLoader(), new Class<?>[]{LicenseService.class}, (proxy, method, args) -> {
            if (invalid != null && method.getName().equals("validate")) {
                throw invalid;
            }
            return null;
        });
    }

    /**
     * Entries get only a message and the current time. The user is passed to log, and the
     * repository assigns the ids.
     */
    private static ActivityLogEntry entry(String message) {
        ActivityLogEntry entry = new ActivityLogEntry();
        entry.setMessage(message);
        entry.setEventTime(new Date());
        return entry;
    }

    /**
     * Builds a team with the given name and roles. It gets the VIEW_FOLDER permission only when at
     * least one role is given, and no permissions otherwise; both lists are mutable copies.
     */
    private static Team team(String name, String... roles) {
        Team team = new Team();
        team.setTeamName(name);
        team.setRoles(new ArrayList<>(List.of(roles)));
        team.setPermissions(new ArrayList<>(roles.length > 0 ? List.of(XLReleasePermissions.VIEW_FOLDER.getPermissionName()) : List.of()));
        return team;
    }

    /**
     * Creates a folder through its type descriptor, using the id as its title as well.
     */
    private static Folder folder(String id) {
        Folder folder = Type.valueOf(Folder.class).getDescriptor().newInstance(id);
        folder.setTitle(id);
        return folder;
    }
}
