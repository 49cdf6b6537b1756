/*
 * Initialises a WorkDirContext work directory on construction; close deletes it and clears the
 * context.
 */
package com.torrotro.xlrelease.migrator.util

import com.torrotro.deployit.repository.WorkDirContext
import java.io.Closeable

class CloseableWorkDir : Closeable {

    init {
        WorkDirContext.initWorkdir()
    }

    override fun close() {
        WorkDirContext.get()?.delete()
        WorkDirContext.clear()
    }
}
