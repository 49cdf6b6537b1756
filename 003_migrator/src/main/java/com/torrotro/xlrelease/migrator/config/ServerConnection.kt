/*
 * Opens the resources a migration run needs, reading the XL Release configuration files from the
 * working directory. These are a Jackrabbit JCR repository behind an admin JcrTemplate, the
 * password encrypter, a Hikari pool for the reporting database, one for the releases repository
 * and an optional one for the archive database. Everything is built eagerly in init in a fixed
 * order. initStatics also registers static state on each construction. close shuts the repository
 * down and closes every pool that was created.
 */
package com.torrotro.xlrelease.migrator.config

import com.typesafe.config.Config
import com.torrotro.deployit.ServerConfigFile
import com.torrotro.deployit.ServerConfiguration
import com.torrotro.deployit.XlpJcrRepositoryConfig
import com.torrotro.deployit.booter.local.LocalBooter
import com.torrotro.deployit.jcr.JcrTemplate
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryConfigurationFactoryBean
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer
import com.torrotro.deployit.security.SecretKeyHolder
import com.torrotro.deployit.util.DeployitKeyStoreException
import com.torrotro.deployit.util.DeployitKeys
import com.torrotro.deployit.util.PasswordEncrypter
import com.torrotro.xlrelease.config.XlrConfig
import com.torrotro.xlrelease.security.XLReleasePermissions
import com.zaxxer.hikari.HikariConfig
import com.zaxxer.hikari.HikariDataSource
import java.io.Closeable
import java.io.File
import java.security.Security
import javax.jcr.Repository
import org.apache.jackrabbit.core.ExtendedRepositoryImpl
import org.apache.jackrabbit.core.RepositoryImpl
import org.bouncycastle.jce.provider.BouncyCastleProvider
import org.slf4j.LoggerFactory
import org.springframework.util.ResourceUtils

class ServerConnection : Closeable {
    private val logger = LoggerFactory.getLogger(ServerConnection::class.java)
    val jcrTemplate: JcrTemplate
    val passwordEncrypter: PasswordEncrypter
    val originalXlrConfig: XlrConfig
    /**
     * This is null when the migrator configuration has no xl.archive path, so close and any caller
     * must handle its absence.
     */
    var newReportingDataSource: HikariDataSource?
    val releasesDataSource: HikariDataSource
    /**
     * Settings come from the reporting section of xl-release.conf, read through the key-bearing
     * config.
     */
    val reportingDataSource: HikariDataSource
    /**
     * Root Typesafe config of xl-release-sql-migrator.conf.
     */
    val migratorConfig: Config

    /**
     * Held privately so that close can shut it down; callers reach the repository only through
     * jcrTemplate.
     */
    private val jackrabbitRepository: RepositoryImpl

    /**
     * Order matters. loadConfiguration initialises PasswordEncrypter, which getInstance below
     * returns, so it must run before the encrypter is read.
     */
    init {
        // Runs before any configuration is read: it registers the BouncyCastle provider,
        // initialises the XL Release permissions and calls LocalBooter.boot.
        initStatics()

        // bootConfig reads xl-release.conf without a key. loadConfiguration then checks that the
        // conf file exists and initialises PasswordEncrypter from the repository keystore.
        originalXlrConfig = XlrConfig.bootConfig("xl-release.conf")
        loadConfiguration(originalXlrConfig)

        // Rereads the same file with the key from SecretKeyHolder. The repository and reporting
        // pool settings come from this instance, not from originalXlrConfig.
        val passwordDecryptingConfig = XlrConfig("xl-release.conf", SecretKeyHolder.get())

        jackrabbitRepository = jackrabbitRepository(passwordDecryptingConfig)
        jcrTemplate = jcrTemplate(jackrabbitRepository)
        passwordEncrypter = PasswordEncrypter.getInstance()

        reportingDataSource = reportingDataSource(passwordDecryptingConfig)

        // The migrator file supplies the optional archive pool, the releases pool and
        // migratorConfig.
        val migratorXlrConfig = migratorConfig()
        newReportingDataSource = newReportingDataSource(migratorXlrConfig)
        migratorConfig = migratorXlrConfig.getRootConfig()

        releasesDataSource = HikariDataSource(releasesDataSourceConfig(migratorXlrConfig))
    }

    /**
     * Shuts the Jackrabbit repository down and closes the Hikari pools.
     */
    override fun close() {
        // Closes in this order: the repository, the releases pool, the reporting pool, then the
        // archive pool if one exists.
        jackrabbitRepository.shutdown()
        releasesDataSource.close()
        reportingDataSource.close()
        newReportingDataSource?.close()
    }

    private fun initStatics() {
        Security.addProvider(BouncyCastleProvider())
        XLReleasePermissions.init()
        LocalBooter.boot()
    }

    fun migratorConfig(): XlrConfig = XlrConfig.apply("xl-release-sql-migrator.conf")

    /**
     * The existence check uses java.io.File, so a relative location resolves against the working
     * directory, which the error message reports.
     */
    private fun loadConfiguration(originalXlrConfig: XlrConfig): ServerConfiguration {
        val propsConfLocation = originalXlrConfig.confFile_location()
        if (!File(propsConfLocation).exists()) {
            throw IllegalStateException("Cannot find the configuration file $propsConfLocation, are you running " +
                    "the migration tool with XL Release home as working directory? Current working directory: ${System.getProperty("user.dir")}")
        }
        // Spring's ResourceUtils also accepts classpath: and URL locations, besides plain file
        // paths.
        val serverConfFile = ResourceUtils.getFile(propsConfLocation)
        val configFile = ServerConfigFile(serverConfFile)
        logger.info("Reading configuration file from: " + configFile)
        return loadConfigAndInitPasswordEncryptionKey(configFile)
    }

    /**
     * Loads the server configuration with both flags false. It derives the encryption key from the
     * repository keystore password and installs it in PasswordEncrypter before
     * loadEncryptedPasswords is called.
     */
    private fun loadConfigAndInitPasswordEncryptionKey(configFile: ServerConfigFile): ServerConfiguration {
        val config = configFile.loadConfig(false, false)
        try {
            val passwordEncryptionKey = DeployitKeys.getPasswordEncryptionKey(config.repositoryKeyStorePassword)
            PasswordEncrypter.init(passwordEncryptionKey)
        } catch (e: DeployitKeyStoreException) {
            // The keystore error is replaced by a RuntimeException that carries only this message.
            throw RuntimeException("Could not load the encryption key.")
        }
        config.loadEncryptedPasswords()
        return config
    }

    /**
     * Pool settings come from the xlrRepository values of the given config; init passes the
     * migrator config here.
     */
    private fun releasesDataSourceConfig(xlrConfig: XlrConfig) = HikariConfig().apply {
        this.jdbcUrl = xlrConfig.xlrRepositoryJdbcUrl()
        this.driverClassName = xlrConfig.xlrRepositoryDriver()
        this.username = xlrConfig.xlrRepositoryUsername()
        this.password = xlrConfig.xlrRepositoryPassword()
    }

    companion object {
        /**
         * Builds the Jackrabbit configuration for product xl-release from the repository section,
         * creates the repository and runs the initializer on it before returning. Shutting the
         * repository down is left to the caller, as close does for the instance it holds.
         */
        fun jackrabbitRepository(xlrConfig: XlrConfig): ExtendedRepositoryImpl {
            val repositoryConfig = xlrConfig.repository().config()
            val xlpJcrRepositoryConfig = XlpJcrRepositoryConfig("xl-release", repositoryConfig)
            // The backticks are needed because object is a Kotlin keyword; this reads the factory
            // bean's product.
            val jackrabbitConfig = JackrabbitRepositoryConfigurationFactoryBean(xlpJcrRepositoryConfig, false).`object`
            val repository = ExtendedRepositoryImpl.create(jackrabbitConfig)
            val xlJcrRepositoryInitializer = JackrabbitRepositoryInitializer(xlpJcrRepositoryConfig)
            xlJcrRepositoryInitializer.init(repository)
            return repository
        }

        fun jcrTemplate(jackrabbitRepository: Repository): JcrTemplate {
            // Every template built here uses the JCR admin credentials.
            val credentials = XlpJcrRepositoryConfig.jcrAdminCredentials().creds()
            return JcrTemplate(jackrabbitRepository, credentials)
        }

        private fun oldReportingDataSourceConfig(xlrConfig: XlrConfig) = HikariConfig().apply {
            this.jdbcUrl = xlrConfig.reportingUrl()
            this.driverClassName = xlrConfig.reportingDriver()
            this.username = xlrConfig.reportingUsername()
            this.password = xlrConfig.reportingPassword()
        }

        /**
         * Returns null when xl.archive is absent. When the path is present, all four keys must
         * exist, because Typesafe getString throws on a missing path.
         */
        private fun newReportingDataSourceConfig(xlrConfig: XlrConfig) =
            if (xlrConfig.getRootConfig().hasPath("xl.archive")) {
                HikariConfig().apply {
                    this.jdbcUrl = xlrConfig.getRootConfig().getString("xl.archive.db-url")
                    this.driverClassName = xlrConfig.getRootConfig().getString("xl.archive.db-driver-classname")
                    this.username = xlrConfig.getRootConfig().getString("xl.archive.db-username")
                    this.password = xlrConfig.getRootConfig().getString("xl.archive.db-password")
                }
            } else null

        fun reportingDataSource(xlrConfig: XlrConfig) = HikariDataSource(oldReportingDataSourceConfig(xlrConfig))
        fun newReportingDataSource(xlrConfig: XlrConfig): HikariDataSource? {
            val config = newReportingDataSourceConfig(xlrConfig)
            // Creating a HikariDataSource from a config starts its pool at once, so no pool exists
            // without settings.
            return if (config != null) HikariDataSource(config) else null
        }

        /**
         * Same pattern as newReportingDataSource, but for the xl.database section. init does not
         * call it; it builds the releases pool from the xlrRepository values instead.
         */
        fun releaseRepositoryDataSource(xlrConfig: XlrConfig) =
            if (xlrConfig.getRootConfig().hasPath("xl.database")) {
                val config = HikariConfig().apply {
                    this.jdbcUrl = xlrConfig.getRootConfig().getString("xl.database.db-url")
                    this.driverClassName = xlrConfig.getRootConfig().getString("xl.database.db-driver-classname")
                    this.username = xlrConfig.getRootConfig().getString("xl.database.db-username")
                    this.password = xlrConfig.getRootConfig().getString("xl.database.db-password")
                }

                HikariDataSource(config)
            } else null
    }
}
