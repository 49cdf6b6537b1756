/*
 * Checks how MemoryUtils converts and formats memory figures, and that its tracing returns nothing
 * unless its logger is at trace level. It also checks that CloseableWorkDir creates a prefixed
 * temporary work dir, registers it and removes it on close.
 */
package com.torrotro.xlrelease.migrator.util

import ch.qos.logback.classic.Level
import ch.qos.logback.classic.Logger
import com.torrotro.deployit.repository.WorkDirContext
import com.torrotro.deployit.repository.WorkDirFactory
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.slf4j.LoggerFactory
import java.io.File

class MemoryUtilsTest {

    @Test
    fun `M3 formats memory figures and traces a block only at trace level`() {
        val memory = MemoryUtils()
        // 1536 bytes give 1 KB, so the division drops the remainder.
        assertEquals(1, memory.kb(1536))
        // 2 MB and 4 MB, written as shifts by 20 bits, print as 2/4 with 2 free.
        assertEquals("Mem: 2/4, free: 2 [MB]", memory.format(MemoryUtils.MemStats(2L shl 20, 4L shl 20)))
        val stats = MemoryUtils.MemStats(0, 4096)
        assertEquals("Mem: +2 [KB]", memory.formatConsumed(MemoryUtils.MemDiff(MemoryUtils.MemStats(2048, 4096), stats)))
        // Swapping the two stats flips the sign of the 2048-byte difference.
        assertEquals("Mem: -2 [KB]", memory.formatConsumed(MemoryUtils.MemDiff(stats, MemoryUtils.MemStats(2048, 4096))))
        // At the default log level the traced block yields null.
        assertNull(memory.trace("off")({}))

        (LoggerFactory.getLogger(MemoryUtils::class.java) as Logger).level = Level.TRACE
        val (result, diff) = MemoryUtils().traceVal<String>("on")({ "done" })
        assertEquals("done", result)
        // The difference is the final used figure minus the initial one.
        assertEquals(diff!!.final.used - diff.initial.used, diff.consumed)
    }

    @Test
    fun `M3 a closeable work dir removes its folder`() {
        val prefix = "closeable-work-dir-test"
        // Counts the entries in the system temp directory whose names start with the prefix.
        fun workDirs() = File(System.getProperty("java.io.tmpdir")).listFiles { file -> file.name.startsWith(prefix) }!!.size
        WorkDirContext(WorkDirFactory(prefix))
        val before = workDirs()
        CloseableWorkDir().use {
            assertNotNull(WorkDirContext.get())
            // Inside use, one more prefixed folder exists and the context holds a work dir.
            assertEquals(before + 1, workDirs())
        }
        // Closing removes the folder and clears the context.
        assertEquals(before, workDirs())
        assertNull(WorkDirContext.get())
    }
}
