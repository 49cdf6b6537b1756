package com.torrotro.xlrelease.service;

import com.torrotro.deployit.server.api.upgrade.Upgrade;
import com.torrotro.deployit.server.api.upgrade.Version;
import com.torrotro.deployit.upgrade.Upgrader;
import com.torrotro.xlplatform.repository.sql.Database;
import com.torrotro.xlplatform.spring.JythonBindingsHolder;
import com.torrotro.xlplatform.upgrade.sql.SqlRepositoryVersionService;
import com.torrotro.xlrelease.TestServer;
import com.torrotro.xlrelease.actors.cluster.XlrActorSystem;
import com.torrotro.xlrelease.api.ApiService;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.db.sql.SqlBuilder;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class ServiceStarterTest {

    @Test
    void S00_aRejectedUpgradeLeavesTheRepositoryUninitialisedAndTheActorSystemDown() {
        DriverManagerDataSource versions = new DriverManagerDataSource("jdbc:h2:mem:versions;DB_CLOSE_DELAY=-1", "sa", "");
        new XLReleaseDbInitializer("com/torrotro/xlplatform/upgrade/sql/db/xl-migrations-schema.yaml", versions).init();
        SqlRepositoryVersionService versionService = new SqlRepositoryVersionService(new Database(versions, new SqlBuilder.H2Dialect()));
        versionService.storeVersionOfComponent(Version.valueOf("xl-release", "1.0.0"));
        Upgrader upgrader = new Upgrader(versionService);
        upgrader.setUpgrades(List.of(new Upgrade() {
            public Version upgradeVersion() {
                return Version.valueOf("xl-release", "2.0.0");
            }

            public boolean doUpgrade() {
                throw new AssertionError("not asked for");
            }
        }));
        DriverManagerDataSource releases = new DriverManagerDataSource("jdbc:h2:mem:releases;DB_CLOSE_DELAY=-1", "sa", "");
        XLReleaseDbInitializer initializer = new XLReleaseDbInitializer("com/torrotro/xlrelease/db/xl-release-schema.yaml", releases);
        XlrActorSystem actorSystem = new XlrActorSystem();
        ServiceStarter starter = new ServiceStarter(upgrader, null, actorSystem, null, null, initializer, initializer, initializer);
        starter.setApiServices(new ArrayList<>(TestServer.context().getBeansOfType(ApiService.class).values()));

        InputStream in = System.in;
        Map<String, Object> bindings = JythonBindingsHolder.getBindings();
        System.setIn(new ByteArrayInputStream("no\n".getBytes()));
        try {
            starter.startServices();
        } finally {
            System.setIn(in);
            JythonBindingsHolder.setBindings(bindings);
        }

        assertEquals(0, new JdbcTemplate(releases).queryForObject("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = 'PUBLIC'", Integer.class));
        assertNull(actorSystem.getExecutor());
        assertEquals("1.0.0", upgrader.getComponentVersion("xl-release").getVersion());
    }
}
