/*
 * Finds a working diagnostic protocol on the pass-through device and returns a configured
 * DiagnosticSession, or null if none answers. discover tries the requested spec and then the
 * catalog specs in order. Non-29-bit specs go to probeKLine. 29-bit specs run discover29 first and
 * are confirmed with probeKLine only if it found IDs; their results are kept for a second pass
 * that resamples silent buses and then runs the windowed address sweep in runCan29Fallback. Every
 * session created shares the constructor's EcuResponseStore and loggers, and each probe closes the
 * device on exit unless it hands back a session.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.bridge.isTransient
import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * clock must return nanoseconds, because the fallback deadline converts settings.fallbackBudgetMs
 * by multiplying by 1,000,000.
 */
class ProtocolDiscovery(
    private val device: PassThruDevice,
    private val logger: (String) -> Unit = {},
    private val windowLogger: (String) -> Unit = {},
    private val session: EcuResponseStore = EcuResponseStore(windowLogger),
    private val settings: ProtocolDetectionTiming = ProtocolDetectionTiming(),
    private val clock: () -> Long = System::nanoTime,
) {
    // Starting number of addresses per fallback window. runCan29Fallback resets it to the count of
    // filters the session actually installed.
    companion object { private const val DEFAULT_BATCH_SIZE = 8 }

    suspend fun discover(requested: ProtocolSpec?, fallbackEcuIds: Set<Int>): DiagnosticSession? {
        val context = coroutineContext
        // Captures the context once so that non-suspending helpers can still throw
        // CancellationException when the caller's job is cancelled.
        val checkpoint = { context.ensureActive() }
        val protocols = listOfNotNull(requested) + ProtocolSpecCatalog.specs
        val canResults = linkedMapOf<ProtocolSpec, Can29DiscoveryResult>()
        // distinct() uses equals, so a requested spec that also appears in the catalog is tried
        // only once, in first position.
        for (protocol in protocols.distinct()) {
            checkpoint()
            if (!protocol.is29bit) {
                probeKLine(protocol, emptySet(), checkpoint)?.let {
                    // Replaces the discovery checkpoint that createSession installed as the reset
                    // hook, so the returned session no longer checks this discovery's coroutine.
                    it.setOnReset {}
                    return it
                }
                continue
            }
            val discovery = discover29(device, protocol.baud, windowLogger, settings.rawMs, checkpoint, clock)
            logDiscovery(protocol, discovery)
            if (discovery.ids.isNotEmpty()) {
                probeKLine(protocol, discovery.ids, checkpoint)?.let {
                    it.setOnReset {}
                    return it
                }
            }
            // A failed 29-bit probe is still recorded, so that every CAN spec gets the second pass
            // after all K-line specs have had their turn.
            canResults[protocol] = discovery
        }
        for ((protocol, discovery) in canResults) {
            checkpoint()
            var ids = discovery.ids
            // A bus that stayed silent on the first raw sample gets one more sample before falling
            // back to the full address sweep.
            if (discovery.status == Can29DiscoveryStatus.NO_RESPONSE) {
                val sampled = discover29(device, protocol.baud, windowLogger, settings.rawMs, checkpoint, clock)
                logDiscovery(protocol, sampled)
                ids = sampled.ids
                if (sampled.ids.isNotEmpty()) {
                    probeKLine(protocol, sampled.ids, checkpoint)?.let {
                        it.setOnReset {}
                        return it
                    }
                }
            }
            // fallbackEcuIds are merged in here and later reduced to their low byte, so callers
            // may pass either full IDs or bare addresses.
            runCan29Fallback(protocol, ids + fallbackEcuIds, checkpoint)?.let {
                return it.also { response -> response.setOnReset {} }
            }
        }
        return null
    }
    private fun logDiscovery(protocol: ProtocolSpec, result: Can29DiscoveryResult) {
        logger("CAN29-DISCOVERY baud=${protocol.baud} result=${result.status} ecus=${formatIds(result.ids)} detail=${result.detail ?: "none"}")
    }

    private fun createSession(protocol: ProtocolSpec, ids: Set<Int>, checkpoint: () -> Unit): DiagnosticSession {
        val result = DiagnosticSession(device, windowLogger, session)
        result.configure(protocol)
        result.setLogSink(logger)
        result.setOnReset(checkpoint)
        if (protocol.is29bit) result.setRequestedPids(ids)
        return result
    }

    // Per instance, not per protocol: adapter voltage is read and logged only on the first probe.
    private var powerLogged = false
    // probe = false tells probeKLine to skip the 0100 confirmation; keywords are set only by a
    // five-baud init.
    private data class SerialResult(val status: String, val probe: Boolean = true, val keywords: ByteArray? = null)

    private fun probeKLine(protocol: ProtocolSpec, resources: Set<Int>, checkpoint: () -> Unit): DiagnosticSession? {
        /**
         * Unless a session is returned, the finally block closes the device on every exit,
         * including rethrown cancellation or transient errors.
         */
        var kept = false
        try {
            checkpoint()
            device.setParameter(protocol.id, protocol.connectFlags, protocol.baud)
            logger("Пробуем: ${protocol.name}")
            if (!powerLogged) {
                try { logger("Питание адаптера/линии: ${device.readVoltage()} V") }
                catch (exception: Exception) { checkFatal(exception); logger("Питание адаптера/линии: ${exception.message}") }
                powerLogged = true
            }
            checkpoint()
            val init = initSerial(protocol)
            // Only a fast init that got no reply at all stops here. INVALID, UNSUPPORTED and
            // FAILED inits still go on to the 0100 request.
            if (!init.probe) return null
            checkpoint()
            val session = createSession(protocol, resources, checkpoint)
            session.setCachedFrame(init.keywords)
            val response = session.requestCalibrationIds(0, settings.confirmationMs)
            checkpoint()
            // Protocols with no serial init skip this line, because their init status would always
            // be NONE.
            if (protocol.serialInit != InitMode.None) logger("KLINE-PROBE protocol=${protocol.name} init=${init.status} obd=${if (response.isEmpty()) "NO_RESPONSE" else "CONFIRMED"}")
            if (response.isNotEmpty()) {
                logPartialRoutes(session, resources)
                logger("  -> ответ получен, протокол определён; ECU=${formatIds(response.keys)}")
                kept = true
                return session
            }
            logger("  -> нет корректного ответа 0100")
            return null
        } catch (exception: Exception) {
            checkFatal(exception)
            logger("  -> ${protocol.name}: ${exception.message}")
            return null
        } finally { if (!kept) device.close() }
    }

    private fun runCan29Fallback(protocol: ProtocolSpec, resources: Set<Int>, checkpoint: () -> Unit): DiagnosticSession? {
        var kept = false
        val responses = linkedMapOf<Int, ByteArray>()
        // Requested addresses first, then every address of 0x00..0xEF except 0x33
        val queue = (resources.map { it and 0xFF } + listOf(0x10, 0x18) + (0..0xEF))
            .filter { it in 0..0xEF && it != 0x33 }.distinct().toMutableList()
        // Deadline in clock units (nanoseconds). For example, a 3000 ms budget adds 3,000,000,000
        // to the start time.
        val deadline = clock() + settings.fallbackBudgetMs * 1_000_000L
        var windows = 0
        var batchSize = DEFAULT_BATCH_SIZE
        try {
            checkpoint()
            device.setParameter(protocol.id, protocol.connectFlags, protocol.baud)
            logger("CAN29-FALLBACK-BEGIN baud=${protocol.baud} budget_ms=${settings.fallbackBudgetMs}")
            while (queue.isNotEmpty() && clock() < deadline) {
                checkpoint()
                val batch = queue.take(batchSize)
                val session = createSession(protocol, batch.mapTo(linkedSetOf()) { 0x18DAF100.toInt() or it }, checkpoint)
                var consumed = false
                try {
                    val installed = session.filterIds
                    // Uses the filter count the adapter accepted. Addresses from the batch that
                    // were not installed stay at the front of the queue for the next take.
                    if (session.isActive) batchSize = installed.size
                    checkpoint()
                    if (clock() < deadline) {
                        // Rounded down to whole milliseconds but never below 1, so the floor
                        // comparison below always has a positive value.
                        val remaining = ((deadline - clock()) / 1_000_000).coerceAtLeast(1).toInt()
                        val floor = minOf(75, settings.windowMs)
                        if (remaining >= floor) {
                            // Ceiling of queue.size over the filter count. For example, 239 queued
                            // with 8 installed gives (239+7)/8 = 30 windows; 3000 ms remaining
                            // gives 3000/30 - 25 = 75, then capped by windowMs and remaining.
                            val slots = (queue.size + installed.size - 1) / installed.size
                            val slice = maxOf(floor, remaining / slots - 25)
                            val duration = minOf(settings.windowMs, slice, remaining)
                            session.requestCalibrationIds(0, duration)
                            // IDs are full 29-bit values and the queue holds low bytes, so masking
                            // with 0xFF is what removes the probed addresses.
                            queue.removeAll(installed.map { it and 0xFF }.toSet())
                            responses.putAll(session.snapshotPayloads())
                            windows++
                            windowLogger("CAN29-FALLBACK-WINDOW baud=${protocol.baud} window_ms=$duration installed=${formatIds(installed)} found=${formatIds(responses.keys)}")
                            consumed = true
                        }
                    }
                } catch (exception: Exception) {
                    checkFatal(exception)
                    logger("CAN29-FALLBACK-WINDOW-ERROR baud=${protocol.baud} unchecked=${queue.size} error=${exception.message}")
                } finally { session.clearFlowFilters() }
                // The sweep stops when a window could not run: too little time was left for the
                // floor, the deadline passed, or a non-fatal error occurred.
                if (!consumed) break
            }
            checkpoint()
            logger("CAN29-FALLBACK-END baud=${protocol.baud} windows=$windows complete=${queue.isEmpty()} unchecked=${queue.size} ecus=${formatIds(responses.keys)}")
            if (responses.isEmpty()) return null

            // A fresh session is needed because each window's session had its flow filters cleared
            // in the finally block above.
            val session = createSession(protocol, responses.keys, checkpoint)
            // Keep only responses from ECUs whose filters could be installed
            val installedFilters = session.filterIds
            checkpoint()
            // Payloads are stored only for IDs whose filter the new session holds. The
            // partial-route log still compares against every responding ID.
            val retainedResponses = responses.filterKeys { it in installedFilters }
            session.storePayloads(retainedResponses)
            logPartialRoutes(session, responses.keys)
            logger("  -> ответ получен, протокол определён: ${protocol.name}; ECU=${formatIds(responses.keys.filterTo(linkedSetOf()) { it in installedFilters })}")
            kept = true
            return session
        } catch (exception: Exception) {
            checkFatal(exception)
            logger("CAN29-FALLBACK-ERROR baud=${protocol.baud} found=${formatIds(responses.keys)} error=${exception.message}")
            return null
        } finally { if (!kept) device.close() }
    }

    private fun logPartialRoutes(session: DiagnosticSession, requested: Set<Int>) {
        // No route report is written unless the session's active profile is valid.
        if (!session.activeProfile.isValid) return
        val available = session.filterIds
        val unavailable = requested - available
        if (unavailable.isNotEmpty()) {
            logger("PROTOCOL-ROUTES-PARTIAL available=${formatIds(available)} unavailable=${formatIds(unavailable)}")
        }
    }

    private fun initSerial(protocol: ProtocolSpec): SerialResult {
        // No init needed; probe stays true, so the caller goes straight to the 0100 confirmation.
        if (protocol.serialInit == InitMode.None) return SerialResult("NONE")
        return try {
            if (protocol.serialInit == InitMode.FiveBaud) {
                // Reads the five-baud init reply for address 0x33. Exactly two bytes count as
                // COMPLETED, but any length is passed on as cached keywords.
                val keywords = device.readData(0x33)
                val status = if (keywords.size == 2) "COMPLETED" else "INVALID_RESPONSE"
                logger("KLINE-INIT type=FIVE_BAUD_INIT target=33 result=$status bytes=${keywords.size} keywords=${keywords.joinToString(" ") { "%02X".format(it) }}")
                ExtendedIdFilter.decodeId(keywords)?.let { keywordId ->
                    logger("KLINE-KEYWORDS number=$keywordId iso14230_4=${ExtendedIdFilter.isKnownId(keywords)} channel=${protocol.name}")
                }
                SerialResult(status, keywords = keywords)
            } else {
                // Four-byte fast-init request. The reply is judged by isFastInitValid, which only
                // requires a 0xC1 first payload byte.
                val message = PassThruMsg().apply {
                    ProtocolID = protocol.id
                    byteArrayOf(0xC1.toByte(), 0x33, 0xF1.toByte(), 0x81.toByte()).copyInto(Data)
                    DataSize = 4
                }
                val response = device.transmit(message)
                val status = when {
                    response == null -> "NO_RESPONSE"
                    isFastInitValid(response, protocol) -> "COMPLETED"
                    else -> "INVALID_RESPONSE"
                }
                logger("KLINE-INIT type=FAST_INIT result=$status response=${response?.hex() ?: "none"}")
                SerialResult(status, probe = response != null)
            }
        } catch (exception: Exception) {
            checkFatal(exception)
            // J2534 codes 1 and 15 are reported as UNSUPPORTED, any other error as FAILED. In both
            // cases probe stays true, so 0100 still decides.
            val status = if ((exception as? J2534Exception)?.code in setOf(1, 15)) "UNSUPPORTED" else "FAILED"
            logger("KLINE-INIT type=${protocol.serialInit} result=$status code=${(exception as? J2534Exception)?.code} detail=${exception.message}; подтверждение по 0100")
            SerialResult(status)
        }
    }

    private fun isFastInitValid(message: PassThruMsg, protocol: ProtocolSpec): Boolean {
        // The frame is rejected on a protocol mismatch, on a DataSize below 4 or beyond the
        // buffer, or on any RxStatus bit within mask 0x0B. The size check also keeps the index
        // reads below in bounds.
        if (
            message.ProtocolID != protocol.id ||
            message.DataSize !in 4..message.Data.size ||
            message.RxStatus and 0x0B != 0
        ) return false
        // ExtraDataIndex, when it falls inside the data, marks where the frame ends. Otherwise the
        // whole DataSize counts.
        val frameLimit = message.ExtraDataIndex.takeIf { it in 1 until message.DataSize } ?: message.DataSize
        // If the low six bits of byte 0 are zero, the length is in byte 3 and the payload starts
        // at 4. Otherwise those bits are the length and the payload starts at 3. For example, 0x83
        // gives length 3 and needs 3+3 = 6 ≤ frameLimit.
        val payloadIndex = if (message.Data[0].toInt() and 0x3F == 0) 4 else 3
        val payloadLength = if (message.Data[0].toInt() and 0x3F == 0) message.Data[3].toInt() and 0xFF
        else message.Data[0].toInt() and 0x3F
        return payloadLength >= 3 && payloadIndex + payloadLength <= frameLimit &&
            message.Data[payloadIndex] == 0xC1.toByte()
    }

    private fun checkFatal(exception: Exception) {
        // Rethrows cancellation and transient errors so the catch-all handlers above cannot
        // swallow them. Any other exception is left to the caller to log.
        if (exception is CancellationException || isTransient(exception)) throw exception
    }

    private fun formatIds(ids: Collection<Int>): String =
        ids.joinToString(",") { "%X".format(it) }.ifEmpty { "none" }
}
