package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.locale.localize
import kotlinx.coroutines.delay

/**
 * Finds the Mode 01 PIDs each ECU supports: first from the support maps (PIDs 00, 20, 40, … each
 * listing the next 32), then, in a full search, by asking for the catalog PIDs the maps left out.
 * Grouped probes ask up to six PIDs at once on CAN; an ECU that refuses or misanswers them is
 * probed one PID at a time and reported through [onGroupedProbeDisabled].
 */
class StandardPidDiscovery(
    private val transport: DiagnosticSession,
    private val pidDatabase: PidCatalog,
    private val onProgress: (DiscoverySnapshot) -> Unit,
    private val onMapsChanged: () -> Unit,
    private val log: (String) -> Unit,
    private val fullSearch: Boolean = false,
    private val ecus: Set<Int> = emptySet(),
    private val groupedProbe: Boolean = true,
    private val onGroupedProbeDisabled: (Set<Int>) -> Unit = {},
    private val auditGroupedProbe: Boolean = false,
    private val onGroupedProbeVerified: () -> Unit = {},
    private val resumeFrom: Int = 0,
) {
    /** Totals of the run, for the controller's closing log line. */
    data class Summary(
        val state: DiscoveryState = DiscoveryState.IDLE,
        val maps: Int = 0,
        val checked: Int = 0,
        val total: Int = 0,
        val added: Int = 0,
    )

    var summary = Summary()
        private set
    private var progress = DiscoverySnapshot(fullSearch = fullSearch, checked = resumeFrom)

    /**
     * Runs the discovery. Probing waits while [canProbe] is false, and a full search also while
     * [liveActive] (a CSV recording), going on by itself after it. A quick pass only reads the maps
     * and counts the catalog PIDs they leave out as deferred, for a full search. [checkpoint] runs
     * before every request and throws to stop.
     */
    suspend fun run(liveActive: () -> Boolean, canProbe: () -> Boolean, checkpoint: suspend () -> Unit) {
        var state = DiscoveryState.INTERRUPTED
        val turn = if (fullSearch) { { canProbe() && !liveActive() } } else canProbe
        try {
            publish(progress.copy(state = DiscoveryState.RUNNING))
            val targets = ecus.ifEmpty { transport.snapshotSources().keys }.sorted()
            val maps = linkedMapOf<Int, Set<Int>>()
            for (ecu in targets) {
                awaitTurn(turn, checkpoint)
                val pids = readMaps(ecu, turn, checkpoint) ?: continue
                maps[ecu] = pids
                // What an earlier search on this link found stays listed.
                transport.updatePidMap(ecu, transport.pidMaps[ecu].orEmpty() + pids)
                onMapsChanged()
                publish(progress.copy(mapsChecked = progress.mapsChecked + 1))
                log("STANDARD-MAP ecu=%X pids=%s".format(ecu, pids.joinToString(",") { "%02X".format(it) }))
                // The PID 4F maxima scale the oxygen-sensor and MAP values of this ECU.
                if (0x4F in pids) transport.requestPids(listOf(0x4F), ecu, MAP_TIMEOUT_MS)
            }
            if (maps.isEmpty()) {
                publish(progress.copy(notice = localize("ЭБУ не ответили на запрос карт PID", "No ECU answered the PID support maps")))
            } else {
                val catalog = pidDatabase.getPidCodes().mapNotNull { it.toIntOrNull(16) }.filter { it in 1..0xFF && it % 0x20 != 0 }.sorted()
                val candidates = maps.mapValues { (_, pids) -> catalog - pids }
                if (fullSearch) search(candidates, turn, checkpoint)
                else publish(progress.copy(deferred = candidates.values.sumOf { it.size }))
            }
            state = DiscoveryState.COMPLETE
        } finally {
            publish(progress.copy(state = state))
            summary = Summary(state, progress.mapsChecked, progress.checked, progress.total, progress.additionalPids)
        }
    }

    // The support maps of one ECU, following each map's bit for the next range; null when the
    // first map got no answer.
    private suspend fun readMaps(ecu: Int, canProbe: () -> Boolean, checkpoint: suspend () -> Unit): Set<Int>? {
        val pids = linkedSetOf<Int>()
        for (base in offsets) {
            if (base != 0) awaitTurn(canProbe, checkpoint)
            val bitmap = transport.requestPids(listOf(base), ecu, MAP_TIMEOUT_MS).values[base]
            if (bitmap == null) {
                if (base == 0) return null
                break
            }
            pids += decodeSupportedPids(base, bitmap)
            if (base + 0x20 !in pids) break
        }
        // Multiples of 0x20 only announce the next map.
        return pids.filterTo(linkedSetOf()) { it % 0x20 != 0 }
    }

    // A resumed search ([resumeFrom]) goes on after the candidates the stopped one checked.
    private suspend fun search(candidates: Map<Int, List<Int>>, canProbe: () -> Boolean, checkpoint: suspend () -> Unit) {
        val total = candidates.values.sumOf { it.size }
        publish(progress.copy(total = total, checked = minOf(resumeFrom, total)))
        var skip = resumeFrom
        val grouped = groupedProbe && transport.activeProfile.isCan()
        val unsafe = linkedSetOf<Int>()
        for ((ecu, all) in candidates) {
            val pids = all.drop(skip)
            skip -= all.size - pids.size
            val batches = if (grouped) transport.planReads(pids) else pids.map(::listOf)
            val missed = mutableListOf<Int>()
            for (batch in batches) {
                awaitTurn(canProbe, checkpoint)
                val reply = transport.requestPids(batch, ecu, PROBE_TIMEOUT_MS)
                // A refused group is asked again one PID at a time: some ECUs reject any group
                // that holds a PID they lack.
                val answers = if (batch.size > 1 && reply.negatives.isNotEmpty()) {
                    unsafe += ecu
                    batch.map { pid -> awaitTurn(canProbe, checkpoint); transport.requestPids(listOf(pid), ecu, PROBE_TIMEOUT_MS) }
                } else listOf(reply)
                record(ecu, batch, answers)
                missed += batch.filter { pid -> answers.none { pid in it.values } }
            }
            if (grouped && auditGroupedProbe && ecu !in unsafe) audit(ecu, missed, unsafe, canProbe, checkpoint)
        }
        if (unsafe.isNotEmpty()) onGroupedProbeDisabled(unsafe)
        else if (grouped && auditGroupedProbe && progress.auditTotal > 0) onGroupedProbeVerified()
    }

    // Asks each PID a grouped probe left unanswered once more on its own; an answer means grouped
    // probing misses PIDs on this ECU.
    private suspend fun audit(ecu: Int, missed: List<Int>, unsafe: MutableSet<Int>, canProbe: () -> Boolean, checkpoint: suspend () -> Unit) {
        publish(progress.copy(auditTotal = progress.auditTotal + missed.size))
        for (pid in missed) {
            awaitTurn(canProbe, checkpoint)
            val reply = transport.requestPids(listOf(pid), ecu, PROBE_TIMEOUT_MS)
            if (pid in reply.values) {
                unsafe += ecu
                record(ecu, emptyList(), listOf(reply))
                log("GROUPED-PROBE-MISS ecu=%X pid=%02X".format(ecu, pid))
            }
            publish(progress.copy(auditChecked = progress.auditChecked + 1))
        }
    }

    private fun record(ecu: Int, batch: List<Int>, answers: List<PidReply>) {
        val found = answers.flatMap { it.values.keys }.toSet() - transport.pidMaps[ecu].orEmpty()
        // A refusal other than "not supported" or "out of range" leaves the PID unconfirmed.
        val unconfirmed = answers.flatMap { reply -> reply.negatives.filterValues { it !in setOf(0x11, 0x12, 0x31) }.keys }.toSet() - found
        if (found.isNotEmpty()) {
            transport.updatePidMap(ecu, transport.pidMaps[ecu].orEmpty() + found)
            onMapsChanged()
            log("STANDARD-FOUND ecu=%X pids=%s".format(ecu, found.joinToString(",") { "%02X".format(it) }))
        }
        publish(progress.copy(checked = progress.checked + batch.size, additionalPids = progress.additionalPids + found.size, unconfirmed = progress.unconfirmed + unconfirmed.size))
    }

    private suspend fun awaitTurn(canProbe: () -> Boolean, checkpoint: suspend () -> Unit) {
        checkpoint()
        while (!canProbe()) {
            delay(PAUSE_MS)
            checkpoint()
        }
    }

    private fun publish(snapshot: DiscoverySnapshot) {
        progress = snapshot
        onProgress(snapshot)
    }

    private companion object {
        const val MAP_TIMEOUT_MS = 500
        const val PROBE_TIMEOUT_MS = 300
        const val PAUSE_MS = 250L
    }
}
