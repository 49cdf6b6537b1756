/*
 * Builds two Hikari connection pools from XlrConfig: the releases pool and the reporting pool. The
 * releases pool, its JdbcTemplate and its detected dialect are @Primary, so every parameter
 * without a qualifier binds to the releases database. Archive beans name reportingDataSource
 * explicitly and build their own template and dialect. Persistence beans build on one another:
 * securable, then folder, then release, and the repositories build on them. The platform's user,
 * role, permission and version services share one Database.
 */
package com.torrotro.xlrelease.spring.config;

import com.torrotro.deployit.service.validation.Validator;
import com.torrotro.xlplatform.repository.sql.Database;
import com.torrotro.xlplatform.repository.sql.SqlRepositoryMetadataService;
import com.torrotro.xlplatform.security.sql.SqlPermissionEditor;
import com.torrotro.xlplatform.security.sql.SqlRoleService;
import com.torrotro.xlplatform.security.sql.SqlUserService;
import com.torrotro.xlplatform.upgrade.sql.SqlRepositoryVersionService;
import com.torrotro.xlrelease.config.XlrConfig;
import com.torrotro.deployit.security.PermissionEnforcer;
import com.torrotro.xlrelease.db.ArchivedReleases;
import com.torrotro.xlrelease.db.ArchivedReleasesSearch;
import com.torrotro.xlrelease.db.XLReleaseDbInitializer;
import com.torrotro.xlrelease.db.sql.SqlBuilder;
import com.torrotro.xlrelease.db.sql.SqlDialectDetector;
import com.torrotro.xlrelease.repository.SqlActivityLogRepository;
import com.torrotro.xlrelease.repository.sql.SqlCalendarEntryRepository;
import com.torrotro.xlrelease.repository.sql.SqlConfigurationRepository;
import com.torrotro.xlrelease.repository.sql.SqlDependencyRepository;
import com.torrotro.xlrelease.repository.sql.SqlReleaseRepository;
import com.torrotro.xlrelease.repository.sql.SqlRepositoryAdapter;
import com.torrotro.xlrelease.repository.sql.SqlSecuredCis;
import com.torrotro.xlrelease.repository.sql.SqlTeamRepository;
import com.torrotro.xlrelease.repository.sql.SqlUserProfileRepository;
import com.torrotro.xlrelease.repository.sql.persistence.CalendarEntryPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ConfigurationPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.DependencyPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.FolderPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.ReleasePersistence;
import com.torrotro.xlrelease.repository.sql.persistence.SecurablePersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TaskPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.TriggerPersistence;
import com.torrotro.xlrelease.repository.sql.persistence.UserProfilePersistence;
import com.torrotro.xlrelease.service.NonDecryptingPasswordEncrypter;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;

/**
 * The SQL databases of the server and the beans built on them: the releases database (xl.database)
 * holds the platform's and the releases' tables, the reporting database (xl.reporting) the archive.
 */
@Configuration
public class SqlConfiguration {

    /**
     * The platform's database (users, roles, permissions, versions) in the releases database.
     */
    public Database xlrRepositoryDatabase(DataSource dataSource, SqlBuilder.Dialect dialect, XlrConfig xlrConfig) {
        // This method is not a bean; database() calls it. Each call builds a new Database, so only
        // the instance held by the database bean is shared.
        return new Database(dataSource, dialect);
    }

    @Bean
    public XlrConfig xlrConfig() {
        // Exposes the process-wide XlrConfig instance as a bean so that the other bean methods can
        // take it as a parameter.
        return XlrConfig.getInstance();
    }

    @Bean
    @Primary
    public DataSource xlrRepositoryDataSource(XlrConfig xlrConfig) {
        // @Primary makes this the DataSource injected wherever no qualifier is given. That covers
        // the template, transaction manager, Database, schema initializers and all persistence
        // beans built on them.
        return dataSource(xlrConfig.xlrRepositoryJdbcUrl(), xlrConfig.xlrRepositoryDriver(), xlrConfig.xlrRepositoryUsername(), xlrConfig.xlrRepositoryPassword());
    }

    @Bean
    public DataSource reportingDataSource(XlrConfig xlrConfig) {
        // This pool is not primary, so it is reached only by the bean name reportingDataSource,
        // which comes from the method name.
        return dataSource(xlrConfig.reportingUrl(), xlrConfig.reportingDriver(), xlrConfig.reportingUsername(), xlrConfig.reportingPassword());
    }

    private static DataSource dataSource(String url, String driver, String username, String password) {
        // Only the URL, driver and credentials are set, so pool size, timeouts and the rest keep
        // Hikari's defaults. The HikariDataSource(HikariConfig) constructor starts the pool at
        // once, so an unreachable database fails at startup.
        HikariConfig config = new HikariConfig();
        config.setJdbcUrl(url);
        config.setDriverClassName(driver);
        config.setUsername(username);
        config.setPassword(password);
        return new HikariDataSource(config);
    }

    @Bean
    @Primary
    public JdbcTemplate xlrRepositoryJdbcTemplate(DataSource dataSource) {
        // This is the only JdbcTemplate bean. The archive beans create their own templates on the
        // reporting pool.
        return new JdbcTemplate(dataSource);
    }

    @Bean
    public DataSourceTransactionManager xlrRepositoryTransactionManager(DataSource dataSource) {
        // The transaction manager is bound to the releases pool, so Spring transactions it runs do
        // not cover statements sent through the reporting pool.
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    @Primary
    public SqlBuilder.Dialect xlrRepositoryDialect(JdbcTemplate jdbcTemplate) {
        // The dialect is detected once at startup through the template. Every bean that takes a
        // Dialect without a qualifier gets the releases database's dialect.
        return new SqlDialectDetector().detectSqlDialect(jdbcTemplate);
    }

    @Bean
    public Database database(DataSource dataSource, SqlBuilder.Dialect dialect, XlrConfig xlrConfig) {
        return xlrRepositoryDatabase(dataSource, dialect, xlrConfig);
    }

    @Bean
    public XLReleaseDbInitializer xlrMigrationsDbInitializer(DataSource dataSource) {
        // Three initializers run, each with its own schema description. The migrations and release
        // schemas target the releases pool; the archiving tables target the reporting pool.
        return new XLReleaseDbInitializer("com/torrotro/xlplatform/upgrade/sql/db/xl-migrations-schema.yaml", dataSource);
    }

    @Bean
    public XLReleaseDbInitializer xlrRepositoryDbInitializer(DataSource dataSource) {
        return new XLReleaseDbInitializer("com/torrotro/xlrelease/db/xl-release-schema.yaml", dataSource);
    }

    @Bean
    public XLReleaseDbInitializer reportingDbInitializer(@Qualifier("reportingDataSource") DataSource reportingDataSource) {
        return new XLReleaseDbInitializer("com/torrotro/xlrelease/db/archivingTables.yaml", reportingDataSource);
    }

    @Bean
    public ArchivedReleases archivedReleases(@Qualifier("reportingDataSource") DataSource reportingDataSource) {
        // The reporting database can run a different SQL product than the releases database, so
        // its dialect is detected again on its own template instead of reusing the primary dialect
        // bean.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(reportingDataSource);
        return new ArchivedReleases(jdbcTemplate, new SqlDialectDetector().detectSqlDialect(jdbcTemplate));
    }

    @Bean
    public ArchivedReleasesSearch archivedReleasesSearch(@Qualifier("reportingDataSource") DataSource reportingDataSource, PermissionEnforcer permissionEnforcer,
                                                         SqlRoleService roleService, XlrConfig xlrConfig) {
        // This template and dialect detection are separate from those in archivedReleases, so
        // detection runs a second time against the reporting database.
        JdbcTemplate jdbcTemplate = new JdbcTemplate(reportingDataSource);
        return new ArchivedReleasesSearch(jdbcTemplate, permissionEnforcer, new SqlDialectDetector().detectSqlDialect(jdbcTemplate), roleService, xlrConfig);
    }

    @Bean
    public SqlRoleService sqlRoleService(Database database) {
        return new SqlRoleService(database);
    }

    @Bean
    public SqlPermissionEditor sqlPermissionEditor(Database database, SqlRoleService roleService) {
        return new SqlPermissionEditor(database, roleService);
    }

    @Bean
    public SqlUserService sqlUserService(Database database) {
        return new SqlUserService(database);
    }

    @Bean
    public SqlRepositoryVersionService sqlRepositoryVersionService(Database database) {
        return new SqlRepositoryVersionService(database);
    }

    @Bean
    public SqlRepositoryMetadataService sqlRepositoryMetadataService(Database database) {
        return new SqlRepositoryMetadataService(database);
    }

    @Bean
    public SecurablePersistence securablePersistence(JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        return new SecurablePersistence(jdbcTemplate, dialect);
    }

    @Bean
    public FolderPersistence folderPersistence(SecurablePersistence securablePersistence, JdbcTemplate jdbcTemplate) {
        return new FolderPersistence(securablePersistence, jdbcTemplate);
    }

    @Bean
    public ReleasePersistence releasePersistence(SecurablePersistence securablePersistence, FolderPersistence folderPersistence,
                                                 JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        return new ReleasePersistence(securablePersistence, folderPersistence, jdbcTemplate, dialect);
    }

    @Bean
    public DependencyPersistence dependencyPersistence(JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        return new DependencyPersistence(jdbcTemplate, dialect);
    }

    @Bean
    public ConfigurationPersistence configurationPersistence(JdbcTemplate jdbcTemplate) {
        return new ConfigurationPersistence(jdbcTemplate);
    }

    @Bean
    public TaskPersistence taskPersistence(JdbcTemplate jdbcTemplate) {
        return new TaskPersistence(jdbcTemplate);
    }

    @Bean
    public SqlRepositoryAdapter sqlRepositoryAdapter(ReleasePersistence releasePersistence, DependencyPersistence dependencyPersistence,
                                                     ConfigurationPersistence configurationPersistence) {
        // A new Validator and a new NonDecryptingPasswordEncrypter are created here rather than
        // injected, so the adapter's instances are not shared with other beans.
        return new SqlRepositoryAdapter(releasePersistence, dependencyPersistence, configurationPersistence, new Validator(), new NonDecryptingPasswordEncrypter());
    }

    @Bean
    public SqlSecuredCis sqlSecuredCis(FolderPersistence folderPersistence, ReleasePersistence releasePersistence) {
        return new SqlSecuredCis(folderPersistence, releasePersistence);
    }

    @Bean
    public SqlTeamRepository sqlTeamRepository(SqlPermissionEditor permissionEditor, SqlRoleService roleService, SqlSecuredCis securedCis) {
        return new SqlTeamRepository(permissionEditor, roleService, securedCis);
    }

    @Bean
    public SqlReleaseRepository sqlReleaseRepository(ReleasePersistence releasePersistence, TaskPersistence taskPersistence,
                                                     DependencyPersistence dependencyPersistence, SqlTeamRepository teamRepository,
                                                     ConfigurationPersistence configurationPersistence, SqlRepositoryAdapter repositoryAdapter,
                                                     JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        // TriggerPersistence is created inline on the primary template and is reachable only
        // through the release repository.
        return new SqlReleaseRepository(releasePersistence, taskPersistence, dependencyPersistence, teamRepository,
                configurationPersistence, repositoryAdapter, new TriggerPersistence(jdbcTemplate), dialect);
    }

    @Bean
    public SqlDependencyRepository sqlDependencyRepository(ReleasePersistence releasePersistence, DependencyPersistence dependencyPersistence,
                                                           SqlRepositoryAdapter repositoryAdapter) {
        return new SqlDependencyRepository(releasePersistence, dependencyPersistence, repositoryAdapter);
    }

    @Bean
    public SqlConfigurationRepository sqlConfigurationRepository(ConfigurationPersistence configurationPersistence, TaskPersistence taskPersistence,
                                                                 SqlRepositoryAdapter repositoryAdapter) {
        return new SqlConfigurationRepository(configurationPersistence, taskPersistence, repositoryAdapter);
    }

    @Bean
    public SqlUserProfileRepository sqlUserProfileRepository(JdbcTemplate jdbcTemplate, SqlBuilder.Dialect dialect) {
        // The user profile repository gets its own UserProfilePersistence on the releases template
        // and dialect.
        return new SqlUserProfileRepository(new UserProfilePersistence(jdbcTemplate, dialect));
    }

    @Bean
    public SqlCalendarEntryRepository sqlCalendarEntryRepository(JdbcTemplate jdbcTemplate, SqlRepositoryAdapter repositoryAdapter) {
        // Calendar entries are stored through their own persistence object and turned into objects
        // by the shared adapter.
        return new SqlCalendarEntryRepository(new CalendarEntryPersistence(jdbcTemplate), repositoryAdapter);
    }

    @Bean
    public SqlActivityLogRepository sqlActivityLogRepository(JdbcTemplate jdbcTemplate) {
        // The activity log repository uses the releases template directly, with no persistence
        // layer in between.
        return new SqlActivityLogRepository(jdbcTemplate);
    }
}
