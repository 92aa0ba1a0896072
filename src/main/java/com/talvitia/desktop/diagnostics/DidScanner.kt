package com.talvitia.desktop.diagnostics

import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * Scans enhanced DIDs block by block. Each block is read in batches that shrink when the block
 * refuses them. Values that answered are read again for up to [maxRounds] rounds, and [selector]
 * then confirms the plausible ones. The scan is cancellable between requests and bounded by
 * [timeLimitMs].
 */
class DidScanner(
    private val transport: (DiagnosticAddress, List<Int>, (Int) -> Int?, Int) -> ResponseOutcome,
    private val batchSize: Int = 6,
    private val maxRounds: Int = 3,
    private val responseTimeout: Int = 350,
    /** Monotonic clock in nanoseconds. */
    private val clock: () -> Long = System::nanoTime,
    /** Pause before every request after the first; zero disables it. */
    private val pauseMs: Long = 0L,
    /** What is known about the car so far; passed to [selector]. */
    private val session: BrandContext = BrandContext.EMPTY,
    /** Picks the plausible candidates given the session. */
    private val selector: (List<Pair<EnhancedDid, ByteArray>>, BrandContext) -> DiagnosisReport =
        ReadingValidator::buildReport,
    /** Stop searching once this long has passed; zero disables the limit. */
    private val timeLimitMs: Long = 0L,
) {
    private var requestCount = 0

    /** [progress] receives how many DIDs are done, of how many, and how many values are verified. */
    suspend fun scan(dids: List<EnhancedDid>, filter: (EnhancedDid) -> Boolean, progress: (Int, Int, Int) -> Unit): ProbeResult {
        // batchSize must be between 1 and 12, and there must be at least one round.
        require(batchSize in 1..12 && maxRounds >= 1)
        requestCount = 0
        val startNs = clock()
        val classified = mutableMapOf<String, ObdFrame>()
        val batchSizes = mutableMapOf<DiagnosticAddress, Int>()
        // Starts from the session's fuel and takes the selector's verdict when it names one.
        var evidenceFuel = session.fuel
        var done = 0
        var verified = 0

        // Records a final status for a DID and counts it as done.
        val missRecord: (EnhancedDid, ProbeStatus, String?) -> Unit = { did, status, reason ->
            classified[did.qualifiedId] = ObdFrame(did, status, reason)
            done++
        }

        // Each block is scanned to completion, in order of first appearance, before the next one
        // starts.
        for ((address, addressDids) in dids.groupBy { it.identifiers }) {
            val state = BatchState(batchSize)
            val remaining = ArrayDeque<EnhancedDid>()
            for (did in addressDids) {
                if (filter(did)) remaining.addLast(did)
                else {
                    classified[did.qualifiedId] = ObdFrame(did, ProbeStatus.SKIPPED, "не подходит к этому блоку")
                    done++
                }
            }
            val verifiedForBlock = mutableMapOf<Int, Pair<EnhancedDid, ByteArray>>()

            // Reads a group one DID at a time after a batch request failed.
            suspend fun probeSingly(group: List<EnhancedDid>) {
                var anyAnswered = false
                for (did in group) {
                    currentCoroutineContext().ensureActive()
                    if (state.dead) missRecord(did, ProbeStatus.UNSUPPORTED, "блок не поддерживает сервис 22")
                    else if (tryLeadSingle(address, state, verifiedForBlock, missRecord, did)) anyAnswered = true
                }
                // A single answer switches the block to one DID per request. Three groups in a row
                // with no answer while the mode is still unknown make it trusted instead.
                if (anyAnswered) state.mode = BatchMode.SINGLE
                else {
                    state.failStreak++
                    if (state.failStreak >= 3 && state.mode == BatchMode.UNKNOWN) state.mode = BatchMode.TRUSTED
                }
            }

            while (remaining.isNotEmpty()) {
                currentCoroutineContext().ensureActive()
                // Checked only before each request of the first pass, in whole milliseconds. The
                // repeat rounds and the selector still run after the limit is hit.
                if (timeLimitMs > 0 && (clock() - startNs) / 1_000_000 > timeLimitMs) {
                    for (did in remaining) missRecord(did, ProbeStatus.SILENT, "лимит времени поиска")
                    remaining.clear()
                    break
                }
                val group = FrameGrouper.takeGroup(remaining, if (state.mode == BatchMode.SINGLE) 1 else state.batchSize)
                val outcome = request(address, group)
                when (outcome) {
                    is ScanResult.Success -> {
                        state.singleOk = true
                        state.supportsBatch = true
                        for (did in group) {
                            val value = outcome.data[did.did]
                            if (value != null) storeLead(verifiedForBlock, did, value, missRecord)
                            else missRecord(did, ProbeStatus.UNSUPPORTED, null)
                        }
                        // A batch that answers with fewer values than it asked for shows the block
                        // leaves out DIDs it lacks. Trusting it lets later refusals of a whole
                        // batch mark every DID unsupported without single probes.
                        if (group.size > 1 && outcome.data.size < group.size && state.mode == BatchMode.UNKNOWN) {
                            state.mode = BatchMode.TRUSTED
                        }
                    }
                    is ScanResult.Failure -> {
                        state.singleOk = true
                        countNrc(state, outcome.code)
                        // Only multi-DID groups are split. A single DID refused with 0x13 or 0x14
                        // goes to reportNrc and ends up as REFUSED.
                        if (group.size > 1 && outcome.code in REQUEST_INVALID_NRCS) {
                            // Halve the batch and put the group back at the front of the queue.
                            state.batchSize = (group.size / 2).coerceAtLeast(1)
                            if (state.batchSize == 1) state.mode = BatchMode.SINGLE
                            // Re-adding in reverse with addFirst puts the group back at the head
                            // in its original order, so the smaller batches retry the same DIDs
                            // first.
                            for (did in group.reversed()) remaining.addFirst(did)
                            continue
                        } else if (group.size == 1) reportNrc(group[0], outcome.code, missRecord)
                        else if (outcome.code in DID_REFUSED_NRCS && state.mode == BatchMode.TRUSTED) {
                            for (did in group) missRecord(did, ProbeStatus.UNSUPPORTED, "NRC %02X".format(outcome.code))
                        } else probeSingly(group)
                    }
                    ScanResult.Silent -> {
                        // Any earlier reply, even a negative one, sets singleOk and stops silence
                        // from abandoning the block. The silent streak is never reset, so three
                        // silences in total are enough.
                        if (!state.singleOk && ++state.silentStreak >= 3) {
                            for (did in group) missRecord(did, ProbeStatus.SILENT, "нет ответа")
                            for (did in remaining) missRecord(did, ProbeStatus.SILENT, "блок не отвечает")
                            remaining.clear()
                        } else if (group.size > 1 && state.singleOk) probeSingly(group)
                        else for (did in group) missRecord(did, ProbeStatus.SILENT, "нет ответа")
                    }
                }
                // The block can be marked dead inside probeSingly or by a failure. Every DID still
                // queued is then closed without further requests.
                if (state.dead) {
                    for (did in remaining) missRecord(did, ProbeStatus.UNSUPPORTED, "блок не поддерживает сервис 22")
                    remaining.clear()
                }
                progress(done, dids.size, verified)
            }

            // Values that answered are read again; one that no longer passes the length and
            // decode checks is dropped as unstable.
            var round = 1
            // With maxRounds = 3 each value is read twice more; with 1 it is never re-read.
            while (round < maxRounds && verifiedForBlock.isNotEmpty()) {
                round++
                val repeatQueue = ArrayDeque(verifiedForBlock.values.map { it.first })
                while (repeatQueue.isNotEmpty()) {
                    currentCoroutineContext().ensureActive()
                    val group = FrameGrouper.takeGroup(
                        repeatQueue,
                        if (state.mode == BatchMode.SINGLE) 1 else state.batchSize,
                    )
                    val answers = request(address, group).let {
                        if (it is ScanResult.Success) it.data
                        else buildMap {
                            // A failed group read falls back to reading each DID on its own.
                            for (did in group) {
                                // Each fallback read is its own request and is counted and paused
                                // like any other. A DID that fails again gets no value and is
                                // dropped below.
                                val value = (request(address, listOf(did)) as? ScanResult.Success)?.data
                                    ?.get(did.did) ?: continue
                                put(did.did, value)
                            }
                        }
                    }
                    for (did in group) {
                        val value = answers[did.did]
                        if (value != null && did.isLengthValid(value) && did.decodeFields(value).isNotEmpty()) {
                            // The latest answer replaces the stored one, so the selector sees the
                            // value from the final round.
                            verifiedForBlock[did.did] = did to value
                        } else {
                            verifiedForBlock.remove(did.did)
                            missRecord(did, ProbeStatus.UNSTABLE, "повторный ответ $round из $maxRounds не подошёл")
                        }
                    }
                }
            }

            // The selector decides which candidates are confirmed; the rest are marked implausible.
            val report = selector(verifiedForBlock.values.toList(), session)
            // ANY carries no verdict. When several blocks name a fuel, the last one wins.
            if (report.fuel != FuelType.ANY) evidenceFuel = report.fuel
            for ((did, lead) in verifiedForBlock) {
                val verdict = report.records[did]
                if (verdict == null) {
                    classified[lead.first.qualifiedId] = ObdFrame(
                        lead.first, ProbeStatus.IMPLAUSIBLE,
                        report.descriptions[did] ?: "не прошёл проверку", lead.second,
                    )
                    done++
                } else {
                    // The record is built from the selector's DID, not the scanned one, paired
                    // with the scanned value.
                    classified[lead.first.qualifiedId] = ObdFrame(verdict, ProbeStatus.CONFIRMED, null, lead.second)
                    done++
                    verified++
                }
            }
            batchSizes[address] = if (state.mode == BatchMode.SINGLE) 1 else state.batchSize
            progress(done, dids.size, verified)
        }

        // Records come back in the caller's order, and only for DIDs that got one.
        val inOrder = dids.mapNotNull { classified[it.qualifiedId] }
        return ProbeResult(inOrder, requestCount, (clock() - startNs) / 1_000_000, batchSizes, true, evidenceFuel)
    }

    private class BatchState(var batchSize: Int) {
        var mode = BatchMode.UNKNOWN
        var failStreak = 0
        var singleOk = false
        var silentStreak = 0
        var supportsBatch = false
        var nrcStreak = 0
        var dead = false
    }

    private enum class BatchMode { UNKNOWN, TRUSTED, SINGLE }

    /** A reply with values, a negative response code, or silence. */
    private sealed interface ScanResult {
        class Success(val data: Map<Int, ByteArray>) : ScanResult
        class Failure(val code: Int) : ScanResult
        data object Silent : ScanResult
    }

    private fun request(address: DiagnosticAddress, group: List<EnhancedDid>): ScanResult {
        requestCount++
        if (pauseMs > 0 && requestCount > 1) Thread.sleep(pauseMs)
        return when (val outcome = transport(address, group.map { it.did }, FrameGrouper.buildLookup(group), responseTimeout)) {
            is ResponseOutcome.Values -> if (outcome.data.isEmpty()) ScanResult.Silent else ScanResult.Success(outcome.data)
            is ResponseOutcome.Negative -> ScanResult.Failure(outcome.code)
            // Hitting the pending limit counts as silence, not as a refusal.
            ResponseOutcome.Timeout, ResponseOutcome.PendingLimit -> ScanResult.Silent
        }
    }

    /** A single probe; true when the block returned a value for the DID. */
    private fun tryLeadSingle(
        address: DiagnosticAddress,
        state: BatchState,
        verifiedForBlock: MutableMap<Int, Pair<EnhancedDid, ByteArray>>,
        missRecord: (EnhancedDid, ProbeStatus, String?) -> Unit,
        did: EnhancedDid,
    ): Boolean = when (val outcome = request(address, listOf(did))) {
        is ScanResult.Success -> {
            val value = outcome.data[did.did]
            if (value != null) {
                state.supportsBatch = true
                storeLead(verifiedForBlock, did, value, missRecord)
                true
            } else {
                missRecord(did, ProbeStatus.UNSUPPORTED, null)
                false
            }
        }
        is ScanResult.Failure -> {
            state.singleOk = true
            countNrc(state, outcome.code)
            reportNrc(did, outcome.code, missRecord)
            false
        }
        ScanResult.Silent -> {
            missRecord(did, ProbeStatus.SILENT, "нет ответа")
            false
        }
    }

    /** Before any value has come back, three listed refusals mark the block as not supporting the service. */
    private fun countNrc(state: BatchState, code: Int) {
        // Once any value has come back, refusals no longer count. The streak is never reset, so
        // three counted codes need not be consecutive.
        if (state.supportsBatch || code !in BLOCK_REFUSED_NRCS) return
        if (++state.nrcStreak >= 3) state.dead = true
    }

    /** Keeps a value that passes the length and decode checks; otherwise records a bad length. */
    private fun storeLead(
        verifiedForBlock: MutableMap<Int, Pair<EnhancedDid, ByteArray>>,
        did: EnhancedDid,
        value: ByteArray,
        missRecord: (EnhancedDid, ProbeStatus, String?) -> Unit,
    ) {
        if (!did.isLengthValid(value) || did.decodeFields(value).isEmpty()) {
            // The message quotes minimumBytes even when the length passed and only decoding
            // failed.
            missRecord(did, ProbeStatus.BAD_LENGTH, "длина ${value.size}, ожидалось ${did.minimumBytes}")
            return
        }
        verifiedForBlock[did.did] = did to value
    }

    private fun reportNrc(
        did: EnhancedDid,
        code: Int,
        missRecord: (EnhancedDid, ProbeStatus, String?) -> Unit,
    ) {
        val status = if (code in DID_REFUSED_NRCS) ProbeStatus.UNSUPPORTED else ProbeStatus.REFUSED
        missRecord(did, status, "NRC %02X".format(code))
    }

    companion object {
        /** Codes after which a multi-DID request is retried in smaller groups. */
        private val REQUEST_INVALID_NRCS = setOf(0x13, 0x14)

        /** Codes that mark a DID as unsupported rather than refused. */
        private val DID_REFUSED_NRCS = setOf(0x11, 0x12, 0x31)

        /** Codes that count towards marking the block as not supporting the service. */
        private val BLOCK_REFUSED_NRCS = setOf(0x11, 0x7F)
    }
}
