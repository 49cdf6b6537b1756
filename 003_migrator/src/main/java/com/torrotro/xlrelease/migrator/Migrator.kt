package com.torrotro.xlrelease.migrator

import com.typesafe.config.Config
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * A migration run: reads pages of pageSize items and records whether any step failed.
 */
abstract class Migrator(
    protected val migratorConfig: Config,
    protected val skipErrors: Boolean
) {

    protected val logger: Logger = LoggerFactory.getLogger(javaClass)

    protected val pageSize: Long = migratorConfig.getLong("xl.migrator.page-size")

    protected var errorsFound = false

    /**
     * Returns false when any error was found.
     */
    abstract fun migrateJcr(): Boolean

    /**
     * Runs the block; when errors are skipped, a failure is logged and sets errorsFound, else it
     * stops the run.
     */
    protected fun trySkipErrors(block: () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            if (!skipErrors) {
                throw e
            }
            logger.error("Skipped an error: ${e.message}", e)
            errorsFound = true
        }
    }
}
