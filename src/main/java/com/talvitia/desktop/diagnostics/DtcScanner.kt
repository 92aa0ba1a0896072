/*
 * Reads permanent trouble codes with mode 0x0A over a pass-through channel. It first sends one
 * functional request. Only if no ECU returns a usable positive reply does it send physical
 * requests, one per remaining known ECU, within a shared fallback budget. requestAndCollect sends
 * a single request and reads frames in short slices until its deadline, sorting each ECU into
 * read, negative, pending or malformed. scanDtcs merges the replies, states, frame IDs and receive
 * counts of every attempt. All timing uses the injected clock in nanoseconds, and pollHook is
 * called between blocking steps. The outcome is logged per ECU and returned with a
 * ModeRequestDiagnostics summary.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.j2534.PassThruMsg

/**
 * The lambdas carry all protocol framing: requestIdMapper picks the request ID for a physical
 * target, requestBuilder builds the message, and ecuIdExtractor and payloadExtractor read replies.
 * ecuFilter decides which IDs count, both as expected ECUs and as accepted frames.
 */
class DtcScanner(
    private val channel: PassThruDevice,
    private val defaultRequestId: Int,
    private val ecuIds: Set<Int>,
    private val requestIdMapper: (Int) -> Int,
    private val requestBuilder: (Int) -> PassThruMsg,
    private val ecuIdExtractor: (PassThruMsg) -> Int,
    private val ecuFilter: (Int) -> Boolean,
    private val payloadExtractor: (PassThruMsg) -> ByteArray?,
    private val logSink: (String) -> Unit,
    private val pollHook: () -> Unit = {},
    private val clock: () -> Long = { System.nanoTime() },
) {

    fun scanDtcs(
        functionalBudgetMs: Int = DEFAULT_FUNCTIONAL_BUDGET_MS,
        ecuBudgetMs: Int = DEFAULT_ECU_BUDGET_MS,
        fallbackBudgetMs: Int = DEFAULT_FALLBACK_BUDGET_MS,
    ): PermanentDtcRead {
        // Each budget is capped at its default. The fallback budget may be 0, which marks every
        // fallback target NOT_CHECKED without sending anything.
        require(functionalBudgetMs in 1..DEFAULT_FUNCTIONAL_BUDGET_MS)
        require(ecuBudgetMs in 1..DEFAULT_ECU_BUDGET_MS)
        require(fallbackBudgetMs in 0..DEFAULT_FALLBACK_BUDGET_MS)
        pollHook()
        val startNs = clock()
        // The L literal widens the product to Long, so 1500 ms becomes 1_500_000_000 ns without
        // Int overflow.
        val functionalDeadlineNs = startNs + functionalBudgetMs * 1_000_000L
        val functional = requestAndCollect(
            target = null,
            deadlineNs = functionalDeadlineNs,
        )
        val replies = functional.replies.toMutableMap()
        val allKnownTargets = ecuIds.filter(ecuFilter)
        // Every filtered known ECU starts as NO_RESPONSE; the functional results then overwrite
        // these and may add responders that are missing from ecuIds.
        val states = allKnownTargets.associateWith {
            PermanentDtcEcuStatus(EcuOutcome.NO_RESPONSE, physical = false)
        }.toMutableMap()
        states.putAll(functional.states)
        val frames = functional.frames.toMutableSet()
        var rx = functional.rxCount

        // Negative or malformed functional answers still trigger the fallback, because only
        // positive replies land in replies.
        if (replies.isEmpty()) {
            // ECUs that answered 0x11 or 0x22 are skipped as already settled; all other outcomes
            // are retried in ascending ID order.
            val fallbackTargets = states.keys.sorted().filter {
                states.getValue(it).outcome !in setOf(
                    EcuOutcome.UNSUPPORTED,
                    EcuOutcome.CONDITIONS_NOT_CORRECT,
                )
            }
            // The fallback clock starts after the functional attempt, so the two budgets add up
            // rather than overlap.
            val fallbackDeadlineNs = clock() + fallbackBudgetMs * 1_000_000L
            logSink(
                "DTC-0A-FALLBACK targets=" +
                    fallbackTargets.joinToString(",") { it.formatCanId() } +
                    " budget_ms=$fallbackBudgetMs reason=NO_VALID_FUNCTIONAL_RESPONSE"
            )
            for (target in fallbackTargets) {
                pollHook()
                if (clock() >= fallbackDeadlineNs) {
                    states[target] = PermanentDtcEcuStatus(EcuOutcome.NOT_CHECKED, physical = false)
                    logSink("DTC-0A-BUDGET ecu=${target.formatCanId()} result=NOT_CHECKED")
                    continue
                }
                val physical = requestAndCollect(
                    target = target,
                    deadlineNs = minOf(fallbackDeadlineNs, clock() + ecuBudgetMs * 1_000_000L),
                )
                replies.putAll(physical.replies)
                // A physical state wins. With none, a non-silent functional state is kept: a
                // functional NRC 0x31 followed by physical silence stays NEGATIVE_RESPONSE with
                // physical=false. Otherwise the ECU becomes NO_RESPONSE if the request was sent,
                // or NOT_CHECKED if the budget ran out first.
                states[target] = physical.states[target]
                    ?: if (physical.sent && states.getValue(target).outcome != EcuOutcome.NO_RESPONSE) {
                        states.getValue(target)
                    } else {
                        PermanentDtcEcuStatus(
                            outcome = if (physical.sent) EcuOutcome.NO_RESPONSE else EcuOutcome.NOT_CHECKED,
                            physical = physical.sent,
                        )
                    }
                frames += physical.frames
                rx += physical.rxCount
            }
        }

        pollHook()
        // Sorting gives a stable log order by CAN ID.
        states.toSortedMap().forEach { (ecu, status) ->
            val addressing = if (status.physical) "physical" else "functional"
            val count = status.codeCount?.toString() ?: "unknown"
            val nrc = status.nrc?.let { "%02X".format(it) } ?: "none"
            logSink(
                "DTC-0A-ECU ecu=${ecu.formatCanId()} result=${status.outcome} " +
                    "addressing=$addressing dtc_count=$count nrc=$nrc"
            )
        }
        // Any positive reply wins. NRC 0x78 alone does not count as negative, so ECUs that are
        // only pending fall through to the malformed or no-response result.
        val result = when {
            replies.isNotEmpty() -> "POSITIVE_RESPONSE"
            states.values.any { it.nrc != null && it.nrc != 0x78 } -> "NEGATIVE_RESPONSE"
            states.values.any { it.outcome == EcuOutcome.MALFORMED_RESPONSE } -> "MALFORMED_RESPONSE"
            else -> "NO_ECU_RESPONSE"
        }
        val elapsed = (clock() - startNs) / 1_000_000
        val diagnostics = ModeRequestDiagnostics(
            mode = 0x0A,
            requestCanId = defaultRequestId,
            expectedEcuIds = states.keys.toSet(),
            ecuFrameIds = frames,
            positiveEcuIds = replies.keys.toSet(),
            negativeResponses = states.mapNotNull { (id, status) -> status.nrc?.let { id to it } }
                .toMap(),
            malformedEcuIds = states.filterValues { it.outcome == EcuOutcome.MALFORMED_RESPONSE }.keys,
            rxFrameCount = rx,
            elapsedMs = elapsed,
            result = result,
        )
        logSink(
            "DTC-0A-END result=$result positive_ecus=" +
                replies.keys.joinToString(",") { it.formatCanId() } +
                " unconfirmed_ecus=" +
                states.filterValues { !it.isReadOrUnsupported }.keys
                    .joinToString(",") { it.formatCanId() } +
                " elapsed_ms=${diagnostics.elapsedMs}"
        )
        // Returns read-only copies, so later changes to the local mutable maps cannot reach the
        // caller.
        return PermanentDtcRead(replies.toMap(), states.toMap(), diagnostics)
    }

    // Sends one mode 0x0A request, functional when target is null and physical otherwise, then
    // collects replies until the deadline. It stops earlier when the reply window closes or the
    // physical target reaches a final state. sent=false means nothing reached the channel.
    private fun requestAndCollect(
        target: Int?,
        deadlineNs: Long,
    ): Attempt {
        val requestId = target?.let(requestIdMapper) ?: defaultRequestId
        val replies = linkedMapOf<Int, ByteArray>()
        val states = linkedMapOf<Int, PermanentDtcEcuStatus>()
        val frames = mutableSetOf<Int>()
        val respondingPending = mutableSetOf<Int>()
        var rx = 0
        var lastNrcNs: Long? = null
        // PENDING_TIMEOUT and MALFORMED_RESPONSE are left out on purpose, so a physical attempt
        // keeps listening after those.
        val completeStates = setOf(
            EcuOutcome.READ,
            EcuOutcome.UNSUPPORTED,
            EcuOutcome.CONDITIONS_NOT_CORRECT,
            EcuOutcome.NEGATIVE_RESPONSE,
        )
        val startNs = clock()
        pollHook()
        // With the deadline already passed, the channel is left untouched.
        if (remainingBudgetMs(deadlineNs) <= 0) {
            return Attempt(replies, states, frames, rx, sent = false)
        }
        // Stale frames are dropped before sending, so earlier traffic is not counted against this
        // request.
        channel.clearRx()
        pollHook()
        val writeBudget = minOf(DEFAULT_WRITE_BUDGET_MS, remainingBudgetMs(deadlineNs))
        if (writeBudget <= 0) {
            return Attempt(replies, states, frames, rx, sent = false)
        }
        val request = requestBuilder(requestId)
        val addressing = if (target == null) "functional" else "physical"
        val targetLabel = target?.formatCanId() ?: "all"
        logSink(
            "MODE-BEGIN mode=0A request_can=${requestId.formatCanId()} addressing=$addressing " +
                "target=$targetLabel timeout_ms=${remainingBudgetMs(deadlineNs)}"
        )
        logSink(
            "TX-MODE mode=0A data=${request.hex()} tx_flags=%08X".format(
                request.TxFlags,
            )
        )
        val written = channel.writeMessages(request, writeBudget)
        pollHook()
        logSink("TX-MODE-RESULT mode=0A written=$written expected=1")
        // Any count other than one aborts the whole scan, because the exception propagates through
        // scanDtcs.
        if (written != 1) {
            throw IllegalStateException("J2534 did not transmit the request (written=$written)")
        }
        while (remainingBudgetMs(deadlineNs) > 0) {
            pollHook()
            // Once no ECU is pending (NRC 0x78), keep listening only for a short window after the last reply.
            val remainingNrcWindowNs = lastNrcNs?.let {
                // The window is measured from the last positive or negative reply; until the first
                // reply it is null and the loop runs to the deadline.
                DEFAULT_NRC_WINDOW_NS - (clock() - it)
            }
            if (
                respondingPending.isEmpty() &&
                remainingNrcWindowNs != null &&
                remainingNrcWindowNs <= 0
            ) {
                break
            }
            // While the window is open, the read waits only for what is left of it, with a minimum
            // of 1 ms: 45.6 ms left gives 45, and 0.4 ms gives 1.
            val slicedReadTimeout = if (respondingPending.isEmpty() && remainingNrcWindowNs != null) {
                maxOf((remainingNrcWindowNs / 1_000_000).toInt(), 1)
            } else {
                DEFAULT_READ_SLICE_MS
            }
            val readTimeout = minOf(
                DEFAULT_READ_SLICE_MS,
                remainingBudgetMs(deadlineNs),
                slicedReadTimeout,
            )
            if (readTimeout <= 0) {
                break
            }
            // Reads one message at a time, so the state checks below run after every frame.
            val batch = channel.readMessages(1, readTimeout)
            pollHook()
            // Frames that arrive after the deadline are logged and discarded instead of being
            // classified.
            if (clock() >= deadlineNs) {
                if (batch.isNotEmpty()) {
                    logSink(
                        "DTC-0A-LATE request_can=${requestId.formatCanId()} " +
                            "result=IGNORED_AFTER_DEADLINE"
                    )
                }
                break
            }
            for (msg in batch) {
                // rx also counts echoes and filtered frames; frames only records IDs that pass the
                // checks below.
                rx++
                val id = ecuIdExtractor(msg)
                // RxStatus bits marking a frame as our own transmission echo.
                val isTx = (msg.RxStatus and TX_ECHO_STATUS_MASK) != 0
                logSink(
                    "RX-MODE-FRAME mode=0A class=${if (isTx) "TX_ECHO" else "RECEIVED_FRAME"} " +
                        "can_id=${id.formatCanId()} " +
                        "rx_status=%08X extra=${msg.ExtraDataIndex} data=${msg.hex()}"
                            .format(msg.RxStatus)
                )
                if (isTx || !ecuFilter(id)) continue
                if (target != null && id != target) continue
                frames += id
                // A frame without a payload still records its ID in frames, but leaves the ECU
                // state unchanged.
                val payload = payloadExtractor(msg) ?: continue
                logSink(
                    "RX-MODE-PAYLOAD mode=0A ecu=${id.formatCanId()} bytes=" +
                        payload.joinToString(" ") {
                            "%02X".format(it.toInt() and 0xFF)
                        }
                )
                // A negative response is 7F 0A followed by the NRC byte.
                if (
                    payload.size >= 3 &&
                    payload[0].toInt() and 0xFF == 0x7F &&
                    payload[1].toInt() and 0xFF == 0x0A
                ) {
                    val nrc = payload[2].toInt() and 0xFF
                    // An NRC from an ECU that has already given a positive reply is ignored, so
                    // READ is never downgraded.
                    if (id in replies) continue
                    states[id] = PermanentDtcEcuStatus(
                        outcome = when (nrc) {
                            0x11 -> EcuOutcome.UNSUPPORTED
                            0x22 -> EcuOutcome.CONDITIONS_NOT_CORRECT
                            0x78 -> EcuOutcome.PENDING_TIMEOUT
                            else -> EcuOutcome.NEGATIVE_RESPONSE
                        },
                        physical = target != null,
                        nrc = nrc,
                    )
                    // An ECU answering 0x78 holds the loop open past the reply window until it
                    // answers again or the deadline passes.
                    if (nrc == 0x78) respondingPending += id else respondingPending -= id
                    lastNrcNs = clock()
                    logSink(
                        "ECU-NEGATIVE-RESPONSE mode=0A ecu=${id.formatCanId()} " +
                            "nrc=%02X".format(nrc)
                    )
                } else if (payload.firstOrNull()?.toInt()?.and(0xFF) == 0x4A) {
                    // Length must cover the count byte plus two bytes per code: 4A 02 followed by
                    // four code bytes needs at least 6 bytes. Trailing extra bytes are allowed and
                    // are dropped by copyOfRange.
                    if (payload.size < 2 || payload.size < 2 + (payload[1].toInt() and 0xFF) * 2) {
                        if (id !in replies) {
                            states[id] = PermanentDtcEcuStatus(
                                EcuOutcome.MALFORMED_RESPONSE,
                                physical = target != null,
                            )
                        }
                        logSink(
                            "MODE-POSITIVE-INVALID mode=0A ecu=${id.formatCanId()} " +
                                "reason=INVALID_DTC_COUNT_OR_LENGTH bytes=${payload.size}"
                        )
                        continue
                    }
                    val count = payload[1].toInt() and 0xFF
                    val end = 2 + count * 2
                    // Keeps only the code bytes, without the 4A header and the count byte.
                    replies[id] = payload.copyOfRange(2, end)
                    states[id] = PermanentDtcEcuStatus(
                        EcuOutcome.READ,
                        physical = target != null,
                        codeCount = count,
                    )
                    respondingPending -= id
                    lastNrcNs = clock()
                    logSink(
                        "MODE-POSITIVE-RESPONSE mode=0A ecu=${id.formatCanId()} " +
                            "dtc_count=$count"
                    )
                }
                // In physical mode the accepted id equals target, so a final state ends the batch
                // here and the read loop just below.
                if (target != null && states[id]?.outcome in completeStates) break
            }
            if (target != null && states[target]?.outcome in completeStates) break
        }
        logSink(
            "MODE-END mode=0A request_can=${requestId.formatCanId()} addressing=$addressing " +
                "positive_ecus=" + replies.keys.joinToString(",") { it.formatCanId() } +
                " elapsed_ms=${(clock() - startNs) / 1_000_000}"
        )
        // sent is true even when nothing answered; scanDtcs relies on this to tell NO_RESPONSE
        // apart from NOT_CHECKED.
        return Attempt(replies, states, frames, rx, sent = true)
    }

    // toUInt avoids a minus sign for high-bit IDs, and padding keeps short IDs at three digits:
    // 0x7E8 gives 7E8 and 0x18DAF110 gives 18DAF110.
    private fun Int.formatCanId(): String = toUInt().toString(16).uppercase().padStart(3, '0')

    // Integer division truncates, so less than 1 ms left counts as 0; a passed deadline is clamped
    // to 0 rather than going negative.
    private fun remainingBudgetMs(deadlineNs: Long): Int =
        ((deadlineNs - clock()) / 1_000_000L).coerceIn(0, Int.MAX_VALUE.toLong()).toInt()

    private data class Attempt(
        val replies: Map<Int, ByteArray>,
        val states: Map<Int, PermanentDtcEcuStatus>,
        val frames: Set<Int>,
        val rxCount: Int,
        val sent: Boolean,
    )

    private companion object {
        const val TX_ECHO_STATUS_MASK = 0x09
        const val DEFAULT_FUNCTIONAL_BUDGET_MS = 1_500
        const val DEFAULT_ECU_BUDGET_MS = 1_500
        // One shared budget for all physical fallback requests together, not per ECU.
        const val DEFAULT_FALLBACK_BUDGET_MS = 3_000
        const val DEFAULT_WRITE_BUDGET_MS = 1_000
        const val DEFAULT_READ_SLICE_MS = 100
        // 120 ms of quiet after the last reply ends a read loop once no ECU is pending.
        const val DEFAULT_NRC_WINDOW_NS = 120_000_000L
    }
}
