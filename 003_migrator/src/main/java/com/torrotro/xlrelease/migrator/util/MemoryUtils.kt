/*
 * Measures heap use around a block: traceVal snapshots heap before and after, logs both and their
 * used-bytes difference at trace level, and returns the block's result with that difference.
 */
package com.torrotro.xlrelease.migrator.util

import org.slf4j.LoggerFactory

/**
 * Little helper utilities functions for finding out how much heap is currently being allocated by the JVM.
 */
class MemoryUtils {

    data class MemStats(val free: Long, val total: Long) {
        val used = total - free
    }

    data class MemDiff(val initial: MemStats, val final: MemStats) {
        val consumed = final.used - initial.used
    }

    private val logger = LoggerFactory.getLogger(MemoryUtils::class.java)
    private val rt = Runtime.getRuntime()

    fun memoryStats() = MemStats(rt.freeMemory(), rt.totalMemory())

    /**
     * Gives whole units truncated toward zero, since the last division is on a Long: 1536 bytes
     * gives 15 tenths, then 1 KB.
     */
    fun kb(bytes: Long) = (bytes / 1024.0 * 10).toLong() / 10
    fun mb(bytes: Long) = (bytes / 1024.0 / 1024.0 * 10).toLong() / 10

    fun format(ms: MemStats)= "Mem: ${mb(ms.used)}/${mb(ms.total)}, free: ${mb(ms.free)} [MB]"
    /**
     * Only positive values get a plus, because negative consumption already carries its own minus
     * sign.
     */
    fun formatConsumed(diff: MemDiff) = "Mem: ${if (diff.consumed > 0) "+" else ""}${kb(diff.consumed)} [KB]"

    fun trace(funcName: String): (() -> Unit) -> MemDiff? = { block -> traceVal<Unit>(funcName)(block).second }
    
    /**
     * The trace level is checked once, when the lambda is built; when disabled, the block still
     * runs and the difference is null.
     */
    fun <U: Any> traceVal(funcName: String): (() -> U) -> Pair<U, MemDiff?> = if (logger.isTraceEnabled) {
        { block ->
            val initial = memoryStats()
            logger.trace("$funcName (before): ${format(initial)}")
            val result = block()
            val final = memoryStats()
            logger.trace("$funcName  (after): ${format(final)}")
            val diff = MemDiff(initial, final)
            logger.trace("$funcName   (diff): ${formatConsumed(diff)}")
            result to diff
        }
    } else ({ it() to null })
}
