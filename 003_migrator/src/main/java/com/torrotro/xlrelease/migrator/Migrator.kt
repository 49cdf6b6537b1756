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

    protected val pageSize: Long = 100

    protected var errorsFound = false

    /**
     * Returns false when any error was found.
     */
    abstract fun migrateJcr(): Boolean

    /**
     * Runs the block; a failure sets errorsFound and, unless errors are skipped, stops the run.
     */
    protected fun trySkipErrors(block: () -> Unit) {
        throw UnsupportedOperationException("issue [migrator]")
    }
}
