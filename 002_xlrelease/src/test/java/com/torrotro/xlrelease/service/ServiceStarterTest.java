/*
 * Starts real server processes on a throwaway home directory to check that startup ends with an
 * error when an upgrade is refused or when the HTTP port is taken. It also checks that a
 * repository whose version cannot be read stops ServiceStarter. The home's config uses the running
 * test server's port, so a server that gets past the upgrade is expected to fail to bind. An H2
 * file database set to version 8.5.0, together with PluginUpgrade to 9.0.0, makes the server ask
 * whether to upgrade, and runServer answers on standard input.
 */
package com.torrotro.xlrelease.service;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.repository.sql.Database;
import com.torrotro.xlplatform.upgrade.sql.SqlRepositoryVersionService;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.XLReleaseServer;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.db.sql.SqlBuilder;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.CannotGetJdbcConnectionException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.stereotype.Component;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ServiceStarterTest {

    /**
     * A plug-in's upgrade, only in the servers that this test starts.
     */
    @Component
    @Profile("upgrade-test")
    public static class PluginUpgrade implements Upgrade {
        public Version upgradeVersion() {
            return Version.valueOf("xl-release", "9.0.0");
        }

        /**
         * Reporting success lets a yes answer move the stored version to 9.0.0.
         */
        public boolean doUpgrade() {
            return true;
        }
    }

    @Test
    void S00_aRefusedUpgradeOrAPortInUseEndsTheServer() throws Exception {
        File home = new File("upgrade-home");
        // The home is deleted first so that every run starts from a new database and config.
        FileUtils.deleteDirectory(home);
        new File(home, "conf").mkdirs();
        Files.writeString(new File(home, "conf/xl-release-server.conf").toPath(),
                "http.port=" + TestServer.uri("/").getPort() + "\nadmin.password=admin\nrepository.keystore.password=test\n");
        DriverManagerDataSource dataSource = new DriverManagerDataSource("jdbc:h2:file:" + home.getAbsolutePath() + "/repository/xl-release", "sa", "");
        // Only the migration schema is created, with no release tables, and the stored version
        // 8.5.0 is below the plugin's 9.0.0.
        new XLReleaseDbInitializer("com/torrotro/xlplatform/upgrade/sql/db/xl-migrations-schema.yaml", dataSource).init();
        SqlRepositoryVersionService versions = new SqlRepositoryVersionService(new Database(dataSource, new SqlBuilder.H2Dialect()));
        versions.storeVersionOfComponent(Version.valueOf("xl-release", "8.5.0"));

        String refused = runServer(home, "no");
        // After no, the prompt and the refusal are expected in the output, the server must not
        // start, the version must stay 8.5.0 and XLR_RELEASES must not be created.
        assertTrue(refused.contains("do you want to upgrade now?"), refused);
        assertTrue(refused.contains("The upgrade was refused"), refused);
        assertFalse(refused.contains("The server started"), refused);
        assertEquals("8.5.0", versions.readVersionOfComponent("xl-release").getVersion());
        assertEquals(0, new JdbcTemplate(dataSource).queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'XLR_RELEASES'", Integer.class));

        String portInUse = runServer(home, "yes");
        // After yes, the upgrade is expected to run and store 9.0.0, and the server then fails on
        // the port that is already in use.
        assertTrue(portInUse.contains("Failed to bind"), portInUse);
        assertEquals("9.0.0", versions.readVersionOfComponent("xl-release").getVersion());
    }

    /**
     * The output of the server's main on the home, which answers the upgrade question; the
     * server must end with an error.
     */
    private static String runServer(File home, String answer) throws Exception {
        File output = new File(home, "output.log");
        // A new JVM with this test's classpath and the upgrade-test profile, so PluginUpgrade is a
        // bean in it; the home is its working directory, so conf/xl-release-server.conf is found
        // there.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dspring.profiles.active=upgrade-test",
                "-cp", System.getProperty("java.class.path"), XLReleaseServer.class.getName())
                .directory(home).redirectErrorStream(true).redirectOutput(output).start();
        server.getOutputStream().write((answer + "\n").getBytes());
        // Closing standard input after the answer means any further read by the server gets end of
        // input instead of blocking.
        server.getOutputStream().close();
        boolean ended = server.waitFor(120, TimeUnit.SECONDS);
        // The process is killed whatever happened, so a hung server cannot outlive the test; the
        // asserts then require that it ended within 120 seconds with a non-zero exit code.
        server.destroyForcibly();
        assertTrue(ended, "the server did not end");
        assertNotEquals(0, server.exitValue());
        return Files.readString(output.toPath());
    }

    @Test
    void aVersionThatCannotBeReadStopsTheStart() {
        // IFEXISTS=TRUE makes H2 refuse to create a database that does not exist, so this missing
        // path cannot be opened.
        DriverManagerDataSource unreachable = new DriverManagerDataSource("jdbc:h2:file:" + new File("no-home").getAbsolutePath() + "/xl-release;IFEXISTS=TRUE", "sa", "");
        ServiceStarter starter = new ServiceStarter(new Upgrader(new SqlRepositoryVersionService(new Database(unreachable, new SqlBuilder.H2Dialect()))),
                null, null, null, null, null, null, null);
        starter.setApiServices(List.copyOf(TestServer.context().getBeansOfType(ApiService.class).values()));
        assertThrows(CannotGetJdbcConnectionException.class, starter::startServices);
    }
}
