package com.torrotro.xlrelease.migrator

import com.torrotro.xlrelease.db.ArchivedReleases
import com.torrotro.xlrelease.migrator.config.ServerConnection
import com.torrotro.xlrelease.migrator.config.ServicesFactory
import org.slf4j.LoggerFactory
import kotlin.system.exitProcess

/**
 * The migrator's start, run with the server home as working directory: moves the JCR repository
 * into the SQL database of conf/xl-release-sql-migrator.conf and, where that file has an
 * "xl.archive" database, copies the archived releases into it. "--skip-errors" logs a failing item
 * and goes on. The exit code is 0 when no error was found, else 1.
 */
object SqlMigratorApp {

    private val logger = LoggerFactory.getLogger(SqlMigratorApp::class.java)

    @JvmStatic
    fun main(args: Array<String>) {
        val exitCode = try {
            run(args.contains("--skip-errors"))
        } catch (e: Exception) {
            logger.error("The migration failed", e)
            1
        }
        exitProcess(exitCode)
    }

    fun run(skipErrors: Boolean): Int {
        ServerConnection().use { connection ->
            val services = ServicesFactory(connection).build()
            services.releasesDbInitializers.forEach { it.init() }
            var noErrors = SqlMigrator(services, connection.migratorConfig, skipErrors).migrateJcr()
            if (services.newArchivedReleases != null) {
                val reporting = ServicesFactory.dbBeans(connection.reportingDataSource)!!
                noErrors = ArchivedReleasesMigrator(services, ArchivedReleases(reporting.jdbcTemplate, reporting.dialect),
                    services.newArchivedReleases, connection.migratorConfig, skipErrors).migrateJcr() && noErrors
            }
            logger.info(if (noErrors) "Migration finished" else "Migration finished with errors")
            return if (noErrors) 0 else 1
        }
    }
}
