/*
 * Repeatedly reads the currently selected live signals from an ECU through a diagnostic session,
 * decodes them and publishes the values, the link status and a values-per-second rate. Each cycle
 * of runLoop snapshots the selection and picks the PIDs whose polling interval has elapsed. It
 * reads them in batches planned by the session and merges in an optional batch from the EcuPoller
 * supplied by metricsProvider. When cycles stay empty, it decides between a control probe, a
 * status message and an exception. The helper methods share only the per-loop maps that runLoop
 * passes in, plus the session's own state. On exit, the finally block always clears the rate, the
 * values and the status.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.bridge.DeviceException
import com.talvitia.desktop.bridge.NoLiveDataException
import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.diagnostics.Addressing
import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.diagnostics.EcuPoller
import com.talvitia.desktop.diagnostics.EnhancedBatch
import com.talvitia.desktop.diagnostics.LiveAvailability
import com.talvitia.desktop.diagnostics.LiveGroupReply
import com.talvitia.desktop.diagnostics.PidCatalog
import com.talvitia.desktop.diagnostics.PidCatalog2
import com.talvitia.desktop.diagnostics.SignalLookup
import com.talvitia.desktop.diagnostics.SignalObservation
import com.talvitia.desktop.locale.localize
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield
import kotlin.coroutines.CoroutineContext

/**
 * The Live Data pass.
 *
 * Cycles through reads of the selected PIDs and publishes fresh PID values. Runs while the
 * coroutine is active and the session is current.
 *
 * The observable output is in `liveValues` (latest values), `onValues` (fresh values) and the
 * sampling rate in `rateState`.
 */
internal class LiveSampler(
    private val device: PassThruDevice,
    private val session: DiagnosticSession,
    // Observable live-values state.
    private val liveValues: MutableStateFlow<Map<String, Double>>,
    // Sampling rate (values/sec), updated once per window of at least one second.
    private val rateState: MutableStateFlow<Double>,
    private val logSink: (String) -> Unit,
    private val onValues: (Map<String, Double>) -> Unit = {},
    private val autoRecover: Boolean = false,
    private val silenceThresholdMs: Long = 5000L,
    private val writeTimeoutMs: Long = 4000L,
    private val maxEmptyCycles: Int = 3,
    private val onSelectedChanged: (Set<String>) -> Unit = {},
    private val onFrames: (List<SignalObservation>) -> Unit = {},
    private val metricsProvider: () -> EcuPoller? = { null },
    private val onResult: (Map<String, Double>, Set<String>) -> Unit = { _, _ -> },
    private val onLatency: (Long) -> Unit = {},
    // Link status for the UI; null when there is no problem.
    private val onStatus: (String?) -> Unit = {},
    private val isSessionActive: () -> Boolean = { true },
) {
    // Runs until the coroutine is cancelled, the session stops being current, or an empty-data
    // check throws. The selectedPids lambda is re-read every cycle and again while requests run,
    // so a change in selection abandons the cycle in progress.
    suspend fun runLoop(selectedPids: () -> Set<String>) {
        var lastSelected = emptySet<String>()
        var samplesTotal = 0
        var windowStart = System.currentTimeMillis()
        // When the last fresh value arrived.
        var lastFreshNs = System.nanoTime()
        // When each PID (hex) last answered.
        val lastSeen = LinkedHashMap<String, Long>()
        // Last values of signals with a polling interval, shown between their polls.
        val lastCycleMap = LinkedHashMap<String, Double>()
        // Last status passed to onStatus, kept so that reportStatus only fires when the status
        // changes.
        var statusLast: String? = null
        var emptyCycles = 0

        try {
            // Clears any values from an earlier run before the first cycle publishes.
            liveValues.value = emptyMap()
            while (coroutineContext.isActive) {
                // Throws CancellationException rather than another exception, so the catch block
                // does not log it as a failure and the finally block still clears the output.
                if (!isSessionActive()) throw CancellationException("Session replaced")
                // Snapshot of the selected signals for this cycle.
                val targetsSnapshot = selectedPids()
                    .filter { SignalLookup.isKnownSignal(it) }
                    .toSet()
                // The context is captured once so that the lambdas below can check cancellation
                // from inside session calls.
                val guard = coroutineContext
                val stillCurrent: () -> Boolean = { selectionUnchanged(guard, targetsSnapshot, selectedPids) }
                val checkSession: () -> Unit = { ensureSessionActive(guard) }

                // A changed selection resets the empty-cycle count and the freshness anchor. It
                // also drops the interval bookkeeping, so every newly selected PID is due at once.
                if (targetsSnapshot != lastSelected) {
                    lastSelected = targetsSnapshot
                    emptyCycles = 0
                    lastFreshNs = freshAnchorNs()
                    // A new selection does not show values of the previous one.
                    lastCycleMap.clear()
                    lastSeen.clear()
                    statusLast = reportStatus(statusLast, null)
                }
                if (targetsSnapshot.isEmpty()) {
                    // Nothing to sample: show no stale values.
                    liveValues.value = emptyMap()
                    rateState.value = 0.0
                    samplesTotal = 0
                    // Restart the rate window, so the pause is not counted.
                    windowStart = System.currentTimeMillis()
                    delay(100)
                    continue
                }
                val freshValues = LinkedHashMap<String, Double>()
                val freshObservations: MutableList<SignalObservation> = ArrayList()
                val responded = LinkedHashSet<Int>()
                // PID units are hex strings parsed to distinct ints; two signals that share a PID
                // unit cause one read of that PID.
                val uds = targetsSnapshot.mapNotNull { PidCatalog2.getPidUnit(it) }.map { it.toInt(16) }.distinct()
                // Grouped by the definition's pid string. The getValue call below throws if no
                // group key equals the two-digit uppercase hex of a requested PID, so the
                // catalog's pid and PID unit values must use the same form.
                val defs = targetsSnapshot.mapNotNull { PidCatalog2.getPid(it) }.groupBy { it.pid }
                val nowNs = System.nanoTime()
                // PIDs still within their polling interval are skipped this cycle.
                val toRequest = uds.filter { pid ->
                    val formula = "%02X".format(pid)
                    val group = defs.getValue(formula)
                    // Uses the shortest interval among signals that share the PID. An interval of
                    // 0 means the PID is read every cycle.
                    val isv = group.minOf { it.intervalMs }
                    val last = lastSeen[formula]
                    // Example: with a 500 ms interval and a last answer 300 ms ago, 300_000_000 <
                    // 500_000_000 ns, so the PID is skipped; a PID that has never answered is
                    // always requested.
                    isv == 0L || last == null || (nowNs - last) >= isv * 1_000_000
                }
                // Signals whose PID is read this cycle; collectionValues and the poller batch add
                // more to this set before it goes to onResult.
                val collapsedSignals = targetsSnapshot
                    .filter { PidCatalog2.getPidUnit(it)?.toInt(16)?.let { pid -> pid in toRequest } == true }
                    .toMutableSet()
                var staleWindow = false
                for (batch in session.planReads(toRequest)) {
                    guard.ensureActive()
                    val requestStarted = System.nanoTime()
                    val reply = session.withHook(checkSession) { startStandardRequest(batch, stillCurrent) }
                    val elapsedMs = System.nanoTime() - requestStarted
                    metricsProvider()?.spendBudget(elapsedMs)
                    onLatency(elapsedMs)
                    // Rejected PIDs are gathered across every batch of the cycle and drive the NRC
                    // 11 status below.
                    responded.addAll(reply.serviceRejected)
                    samplesTotal += collectionValues(lastSeen, targetsSnapshot, lastCycleMap, freshValues, collapsedSignals, freshObservations, reply.values)
                    onSelectedChanged(session.keys)
                    // Nothing fresh, nothing rejected and the link looks dead: stop requesting this cycle.
                    staleWindow = freshValues.isEmpty() && reply.serviceRejected.isEmpty() && (isEcuSilent(lastFreshNs) || hasWriteTimeouts())
                    if (staleWindow) break
                    if (session.activeProfile.isCan()) yield() else delay(5)
                }
                // The selection changed or the session ended during the reads. The partial results
                // are dropped and the next cycle starts from a new snapshot, without publishing
                // values or updating the rate.
                if (!stillCurrent()) continue

                val cycleStatus = when {
                    responded.isNotEmpty() -> localize(
                        "ЭБУ отклоняет чтение текущих данных (PID " + responded.joinToString { "%02X".format(it) } + ", NRC 11)",
                        "The ECU rejects reading current data (PID " + responded.joinToString { "%02X".format(it) } + ", NRC 11)")
                    // Only reported when the standard reads produced nothing and the session
                    // reports repeated failures.
                    freshValues.isEmpty() && session.hasRepeatedFailures() -> localize(
                        "ЭБУ отвечает, но ответы не соответствуют запросам (K-line): значения недоступны, подробности в журнале",
                        "The ECU answers, but the answers do not match the requests (K-line): values unavailable, details in the log")
                    else -> null
                }
                statusLast = reportStatus(statusLast, cycleStatus)

                // Captured before the poller batch is merged into freshValues, so it reflects only
                // the standard reads.
                val functionalOnlyNoFresh = freshValues.isEmpty()
                val ocStartedNs = System.nanoTime()
                // The poller batch is skipped after a stale window, and it is null when
                // metricsProvider returns no poller.
                val collapsed: EnhancedBatch? = if (staleWindow) null
                    else metricsProvider()?.pickNextTarget(targetsSnapshot, uds.isNotEmpty())
                // Latency is reported only when the batch actually observed something.
                if (collapsed?.observed?.isNotEmpty() == true) {
                    onLatency(System.nanoTime() - ocStartedNs)
                }
                if (collapsed != null) {
                    freshValues.putAll(collapsed.fresh)
                    collapsedSignals.addAll(collapsed.observed)
                    freshObservations.addAll(collapsed.observations)
                    samplesTotal += collapsed.fresh.size
                }
                guard.ensureActive()

                // A rejection counts as an answer, so it resets the empty-cycle count without
                // refreshing lastFreshNs.
                if (responded.isNotEmpty()) {
                    emptyCycles = 0
                } else if (functionalOnlyNoFresh &&
                    (toRequest.isNotEmpty() || (uds.isEmpty() && collapsed?.fresh.isNullOrEmpty()))
                ) {
                    // Counted when PIDs were requested and none decoded, or when there are no
                    // standard PIDs and the poller brought nothing. A cycle in which every PID was
                    // still inside its interval is not counted.
                    emptyCycles++
                    val emptyTooLong = autoRecover && emptyCycles >= maxEmptyCycles && elapsedMs(lastFreshNs) >= silenceThresholdMs
                    val timeoutsSeen = hasWriteTimeouts()
                    val silent = isEcuSilent(lastFreshNs)
                    if (emptyTooLong || timeoutsSeen || silent) {
                        val lastPid = session.selectPid(uds)
                        // Write timeouts take precedence over silence, and silence over plain
                        // empty cycles. Only the first matching reason goes to the log.
                        val reason = if (timeoutsSeen) "write_timeouts" else if (silent) "ecu_silence" else "empty_cycles"
                        logSink("LIVE-SILENCE empty_cycles=$emptyCycles selected=$targetsSnapshot probe_pid=%02X reason=%s ecu_silence_ms=%d write_timeouts=%d".format(lastPid, reason, silenceMs(lastFreshNs), device.status))
                        val probeStartedNs = System.nanoTime()
                        // Control request to check whether the ECU still answers at all.
                        val probe = session.withHook(checkSession) { startSelectedRequest(uds, stillCurrent) }
                        val probeElapsedMs = System.nanoTime() - probeStartedNs
                        onLatency(probeElapsedMs)
                        metricsProvider()?.spendBudget(probeElapsedMs)
                        val probeReply = probe.probeReply
                        val probeResponse = probeReply.data
                        guard.ensureActive()
                        // The selection changed during the probe, so its outcome is not used to
                        // judge the link.
                        if (!stillCurrent()) continue
                        val pidHex = "%02X".format(lastPid)
                        samplesTotal += collectionValues(lastSeen, targetsSnapshot, lastCycleMap, freshValues, collapsedSignals, freshObservations, probe.values)
                        onSelectedChanged(session.keys)
                        // The probe answer goes through the same decoding as the standard reads,
                        // so it can still produce values for the selection.
                        if (freshValues.isNotEmpty()) {
                            logSink("LIVE-PROBE-OK pid=$pidHex fresh_selected=${freshValues.keys}")
                            statusLast = reportStatus(statusLast, null)
                            emptyCycles = 0
                            lastFreshNs = System.nanoTime()
                        } else if (probeResponse != null &&
                            probeResponse.size >= (PidCatalog.getResponseBytes(pidHex) ?: 1) &&
                            probeReply.addressing != Addressing.FUNCTIONAL
                        ) {
                            logSink("LIVE-PROBE-OK pid=$pidHex; транспорт отвечает, выбранные PID могут быть недоступны")
                            emptyCycles = 0
                            lastFreshNs = System.nanoTime()
                        } else if (session.activeProfile.isCan() && !session.activeProfile.isObdOnly() && session.isFunctionalLive() && probeReply.isServiceNotSupported) {
                            statusLast = reportStatus(statusLast, localize(
                                "ЭБУ отклоняет чтение текущих данных (PID " + pidHex + ", NRC 11)",
                                "The ECU rejects reading current data (PID " + pidHex + ", NRC 11)"))
                            emptyCycles = 0
                        } else {
                            // Either exception leaves the loop through the catch block, which logs
                            // it and rethrows, and then the finally block clears the output.
                            if (session.isLiveFallbackActive() && probe.respondingEcus.isNotEmpty()) {
                                logSink("LIVE-DATA-UNAVAILABLE ecus=${probe.respondingEcus} selected=$targetsSnapshot")
                                throw NoLiveDataException()
                            }
                            throw DeviceException(
                                localize(
                                    "Нет значений выбранных PID; контрольный запрос " + pidHex + " тоже не получил данных",
                                    "No values for the selected PIDs; the control request " + pidHex + " got no data either"
                                )
                            )
                        }
                    }
                } else if (functionalOnlyNoFresh) {
                    if (collapsed?.fresh?.isNotEmpty() == true) {
                        emptyCycles = 0
                        lastFreshNs = System.nanoTime()
                    }
                } else {
                    emptyCycles = 0
                    lastFreshNs = System.nanoTime()
                }

                // Later maps win on key clashes. A value decoded in this cycle replaces a kept
                // interval value, which in turn replaces the poller's displayed value for the same
                // key.
                val collapsedMap = (collapsed?.displayed ?: emptyMap()) + lastCycleMap
                val displayed = collapsedMap + freshValues
                liveValues.value = displayed
                // Results are published only for a cycle with fresh or observed values.
                if (freshValues.isNotEmpty()) {
                onFrames(freshObservations)
                onValues(freshValues.toMap())
                    onResult(freshValues.toMap(), collapsedSignals)
                } else if (collapsed?.observed?.isNotEmpty() == true) {
                    onFrames(freshObservations)
                    onValues(freshValues.toMap())
                    onResult(freshValues.toMap(), collapsedSignals)
                }
                // Short pause when no PID was due this cycle.
                if (toRequest.isEmpty()) delay(20)
                yield()

                // Update the sampling rate (values/sec over a window of at least one second).
                val now = System.currentTimeMillis()
                val elapsed = now - windowStart
                if (elapsed >= 1_000) {
                    // Example: 45 samples over 1500 ms give 45 * 1000.0 / 1500 = 30.0 values per
                    // second.
                    rateState.value = samplesTotal * 1000.0 / elapsed
                    samplesTotal = 0
                    windowStart = now
                }
            }
        } catch (e: Exception) {
            // Cancellation is not logged, but every exception is rethrown so the caller sees it.
            if (e !is CancellationException) logSink("Live Data остановлена: ${e.message}")
            throw e
        } finally {
            rateState.value = 0.0
            liveValues.value = emptyMap()
            // No stale status remains after stopping.
            onStatus(null)
        }
    }

    /** Start point for freshness: the session's last answer time, or now if there was none. */
    private fun freshAnchorNs(): Long {
        // Converts the session's wall-clock lastSeen in milliseconds into the System.nanoTime base
        // used by lastFreshNs.
        val nowNs = System.nanoTime()
        val lastSeenMs = session.lastSeen
        if (lastSeenMs <= 0L) return nowNs
        // Example: a last answer 2000 ms ago gives nowNs - 2_000_000_000. A clock step backwards
        // is clamped to 0 rather than placing the anchor in the future.
        return nowNs - (System.currentTimeMillis() - lastSeenMs).coerceAtLeast(0L) * 1_000_000
    }

    /** Milliseconds since the session's last answer, or since the last fresh value when there was none. */
    private fun silenceMs(lastFreshTimeNs: Long): Long =
        if (session.lastSeen > 0) System.currentTimeMillis() - session.lastSeen
        else elapsedMs(lastFreshTimeNs)

    // Holds only with autoRecover on and device.status at or above maxEmptyCycles. With the
    // default of 3, a status of 3 gives true.
    private fun hasWriteTimeouts(): Boolean = autoRecover && device.status >= maxEmptyCycles

    // Both the time since the last fresh value and the time since the session's last answer must
    // reach the threshold, so a session that keeps answering without decodable data does not count
    // as silent.
    private fun isEcuSilent(lastFreshNs: Long): Boolean =
        autoRecover &&
            elapsedMs(lastFreshNs) >= silenceThresholdMs &&
            silenceMs(lastFreshNs) >= silenceThresholdMs

    /**
     * Passes the status to [onStatus] and logs it only when it changes. Returns the current status
     * so the caller can track changes from cycle to cycle.
     */
    private fun reportStatus(last: String?, status: String?): String? {
        // Equal statuses return early. This includes two nulls, so clearing the status is reported
        // only once.
        if (status == last) return last
        onStatus(status)
        status?.let {
            // The event name is chosen by the prefix of either language variant of the rejection
            // text. Every other non-null status is logged as a reply mismatch.
            val event = if (it.startsWith("ЭБУ отклоняет") ||
                it.startsWith("The ECU rejects")) "LIVE-SERVICE-REJECTED" else "LIVE-REPLY-MISMATCH"
            logSink("$event $it")
        }
        return status
    }

    /**
     * Decodes the received PID data for the selected signals and records when each PID answered.
     * Returns the number of decoded values.
     */
    private fun collectionValues(
        lastSeen: MutableMap<String, Long>,
        selected: Set<String>,
        lastCycleMap: MutableMap<String, Double>,
        freshValues: MutableMap<String, Double>,
        collapsedSignals: MutableSet<String>,
        freshObservations: MutableList<SignalObservation>,
        values: Map<Int, ByteArray>,
    ): Int {
        var fresh = 0
        // Each entry is keyed by the PID echoed in the reply. Its data is matched against every
        // selected signal that has that PID unit.
        for ((echo, data) in values) {
            val pidHex = "%02X".format(echo)
            val receivedAtNs = System.nanoTime()
            // Recorded before decoding, so a PID whose data fails to decode still waits out its
            // interval.
            lastSeen[pidHex] = receivedAtNs
            for (signal in selected.filter { PidCatalog2.getPidUnit(it) == pidHex }) {
                // Any received answer removes the previously kept value.
                lastCycleMap.remove(signal)
                // A null decode skips the count, the observation and the entry in collapsedSignals
                // for that signal.
                val value = PidCatalog2.decodeValue(signal, data, session.findValue(echo)) ?: continue
                    freshValues[signal] = value
                    fresh += 1
                collapsedSignals.add(signal)
                // Signals with a polling interval keep their value between polls.
                val definition = PidCatalog2.getPid(signal)
                if ((definition?.intervalMs ?: 0L) > 0L) lastCycleMap[signal] = value
                freshObservations += SignalObservation(
                    key = signal,
                    value = value,
                    ecu = session.ecuOf(echo),
                    receivedAtNanos = receivedAtNs,
                )
            }
        }
        // Counts decoded signal values, not PIDs: one reply that feeds three signals adds 3 to the
        // rate.
        return fresh
    }

    // Recomputes the filtered selection every time, so renaming a signal or adding an unknown one
    // behaves exactly as in the loop's snapshot.
    private fun selectionUnchanged(context: CoroutineContext, targets: Set<String>, selected: () -> Set<String>): Boolean =
        context.isActive && isSessionActive() && selected().filter { SignalLookup.isKnownSignal(it) }.toSet() == targets

    private fun ensureSessionActive(context: CoroutineContext) {
        // Coroutine cancellation is checked before the session, so a cancelled coroutine throws
        // its own cancellation rather than "Session replaced".
        context.ensureActive()
        if (!isSessionActive()) throw CancellationException("Session replaced")
    }

    private fun startStandardRequest(batch: List<Int>, shouldContinue: () -> Boolean): LiveGroupReply =
        session.tracer.runOperation("LIVE-STANDARD") {
            session.readDataValues(batch, isCurrent = shouldContinue)
        }

    private fun startSelectedRequest(udsPids: List<Int>, shouldContinue: () -> Boolean): LiveAvailability =
        session.readProbeValues(udsPids, isCurrent = shouldContinue)

    // Integer division truncates, so 1_999_999 ns gives 1 ms.
    private fun elapsedMs(sinceNs: Long): Long = (System.nanoTime() - sinceNs) / 1_000_000
}
