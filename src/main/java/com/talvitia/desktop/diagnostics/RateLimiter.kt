/*
 * Spaces sends by a fixed gap plus back-off debt and grants turns in ticket order. recordAttempt
 * sets the next allowed time and the debt after each send. acquire then polls every 25 ms until
 * its ticket heads the queue, the gap has passed and the debt is zero.
 */
package com.talvitia.desktop.diagnostics

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

class RateLimiter(
    private val clock: () -> Long = { System.nanoTime() },
    private val spacingMs: Long = 100,
) {
    private val waitQueue = ArrayDeque<Long>()
    private var sequence = 0L
    private var nextNs = 0L
    private var debtNs = 0L

    fun describe(): String = "waiting=${waitQueue.toList()} debt_ns=$debtNs next_ns=$nextNs now_ns=${clock()}"

    fun reduceDebt(ns: Long) {
        // Only non-negative amounts are subtracted, and the result is floored at zero.
        debtNs = (debtNs - ns.coerceAtLeast(0L)).coerceAtLeast(0L)
    }

    fun recordAttempt(elapsedNs: Long, timedOut: Boolean) {
        // A timed-out attempt adds nine times its duration as back-off debt.
        debtNs = if (timedOut) debtNs + elapsedNs.coerceAtLeast(0L) * 9 else 0L
        // With the default 100 ms spacing, the next send is allowed 100,000,000 ns after this
        // call.
        nextNs = clock() + spacingMs * 1_000_000
    }

    /**
     * Waits in FIFO order until this caller may send; returns false once the timeout condition is met.
     */
    suspend fun acquire(
        canProgress: () -> Boolean,
        vrefrTimeoutNs: Long,
        active: () -> Boolean = { true },
        idle: suspend () -> Unit = {},
        registerWait: (() -> Boolean)? = null,
    ): Boolean {
        val ticket = sequence++
        waitQueue.addLast(ticket)
        var queued = true
        try {
            while (true) {
                currentCoroutineContext().ensureActive()
                idle()
                // When registerWait is given, its result replaces the clock check against
                // vrefrTimeoutNs.
                val vrefrTimedOut = registerWait?.invoke() ?: (clock() >= vrefrTimeoutNs)
                if (vrefrTimedOut) return false
                if (!canProgress()) debtNs = 0
                // An inactive caller leaves the queue so it does not block others. It rejoins at
                // the back once it is active again.
                if (!active()) {
                    if (queued) {
                        waitQueue.remove(ticket)
                        queued = false
                    }
                } else {
                    if (!queued) {
                        waitQueue.addLast(ticket)
                        queued = true
                    }
                    if (waitQueue.first() == ticket && clock() >= nextNs && debtNs == 0L) return true
                }
                delay(25)
            }
        } finally {
            // Runs on every exit, including cancellation and the false return.
            waitQueue.remove(ticket)
        }
    }
}
