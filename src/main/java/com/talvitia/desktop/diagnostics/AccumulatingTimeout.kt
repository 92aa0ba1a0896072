/*
 * Measures a timeout that counts only clock time that elapsed while canRun was true at the
 * previous expired call.
 */
package com.talvitia.desktop.diagnostics

class AccumulatingTimeout(
    private val clock: () -> Long,
    private val durationNs: Long,
    private val canRun: () -> Boolean,
) {
    private var lastTick = clock()
    private var wasRunning = canRun()
    private var accumulatedNs = 0L

    fun expired(): Boolean {
        val now = clock()
        // Negative clock steps add nothing.
        if (wasRunning) accumulatedNs += (now - lastTick).coerceAtLeast(0)
        lastTick = now
        wasRunning = canRun()
        return accumulatedNs >= durationNs
    }
}
