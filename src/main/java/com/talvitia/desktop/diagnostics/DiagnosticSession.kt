package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg

/**
 * One diagnostic connection on a channel the caller has connected: the OBD services (01–0A) and
 * UDS 0x22 requests with their replies, the ISO 15765 flow-control routes, live-data reads and
 * the TP2.0 raw-CAN mode. [log] gets the frame trace, [setLogSink] the event log. One request is
 * on the bus at a time.
 */
class DiagnosticSession(
    private val device: PassThruDevice,
    private val log: (String) -> Unit,
    private val store: EcuResponseStore = EcuResponseStore(log),
) {
    // OBD traffic goes through the guard, which refuses it once the adapter is in raw CAN mode.
    private val channel = GuardedChannel(device)
    // Counts the frames the DID requests read, so busDead sees their traffic too.
    private var didFrames = 0
    private val dids = DidRequester(object : PassThruDevice by channel {
        override fun readMessages(max: Int, timeoutMs: Int) = channel.readMessages(max, timeoutMs).also { didFrames += it.size }
    }, log)
    private val lock = Any()
    private var spec: ProtocolSpec? = null
    private var logSink: (String) -> Unit = {}
    private var hook: () -> Unit = {}
    private var keywords: ByteArray? = null
    // ECU reply id -> id of its flow-control filter.
    private val routes = linkedMapOf<Int, Int>()
    private var passFilter: Int? = null
    private var silentRequests = 0
    private var mismatches = 0
    private var liveFallback = false
    private val pidEcus = linkedMapOf<Int, Int>()
    private val scalings = linkedMapOf<Int, Pid4FScaling>()

    /** Wraps the live reads, so their begin, end and errors show in the log. */
    val tracer = OperationTracer(log)

    /** The protocol set by [configure]. */
    val activeProfile: ActiveProfile get() = ActiveProfile(spec)

    /** True once [configure] has set up the channel. */
    val isActive: Boolean get() = spec != null

    /** Reply ids of the ECUs whose flow-control filter is installed. */
    val filterIds: Set<Int> get() = synchronized(lock) { routes.keys.toSet() }

    /** Supported Mode 01 PIDs per ECU, as standard PID discovery found them. */
    @Volatile var pidMaps: Map<Int, Set<Int>> = emptyMap()
        private set

    /** Wall-clock milliseconds of the first and the latest ECU reply; 0 before any. */
    @Volatile var firstSeen = 0L
        private set
    @Volatile var lastSeen = 0L
        private set

    /** Hex codes of the Mode 01 PIDs that have answered in this session. */
    val keys: Set<String> get() = synchronized(lock) { pidEcus.keys.mapTo(linkedSetOf()) { "%02X".format(it) } }

    fun configure(protocol: ProtocolSpec) = synchronized(lock) {
        spec = protocol
        if (!protocol.isCan) {
            // K-line and J1850 pass everything: one filter whose single mask byte is zero.
            passFilter = channel.startFilter(1, frame(byteArrayOf(0)), frame(byteArrayOf(0)), null)
        } else if (!protocol.is29bit) {
            // The eight OBD ECUs 7E8..7EF; 29-bit routes come from setRequestedPids.
            installRoutes(0x7E8..0x7EF)
        }
        log("SESSION-CONFIGURE protocol=${protocol.name} routes=${formatIds(routes.keys)}")
    }

    fun setLogSink(sink: (String) -> Unit) { logSink = sink }

    /** Sets the check run before and while each request waits; it throws to stop the session's work. */
    fun setOnReset(check: () -> Unit) { hook = check }

    /** Installs flow-control routes for these 29-bit ECU reply ids (0x18DAF1xx). */
    fun setRequestedPids(ids: Set<Int>) = synchronized(lock) { installRoutes(ids) }

    /** Keeps the K-line key bytes of the five-baud init. */
    fun setCachedFrame(keyBytes: ByteArray?) {
        keywords = keyBytes
        keyBytes?.let { logSink("SESSION-KEYWORDS ${it.toHexString()}") }
    }

    /** Removes the flow-control routes so the next session on this channel can install its own. */
    fun clearFlowFilters() = synchronized(lock) {
        routes.values.forEach(channel::stopFilter)
        routes.clear()
    }

    /**
     * Sends Mode 01 [pid] to all ECUs and waits [timeoutMs]; returns each answering ECU's reply,
     * which also goes into the response store.
     */
    fun requestCalibrationIds(pid: Int, timeoutMs: Int): Map<Int, ByteArray> {
        val found = requestDiagnostic(0x01, byteArrayOf(pid.toByte()), requestTimeoutMs = timeoutMs).values
            .mapValues { it.value.first() }
        found.forEach(store::put)
        return found
    }

    fun snapshotPayloads(): Map<Int, ByteArray> = store.snapshot()

    fun storePayloads(replies: Map<Int, ByteArray>) = store.replaceAll(replies)

    /** The ECUs known to this session, with their Mode 01 PID 00 replies. */
    fun snapshotSources(): Map<Int, ByteArray> = store.snapshot()

    /** The PID 4F scaling maxima [ecu] reported, if it was read. */
    fun findValue(ecu: Int?): Pid4FScaling? = synchronized(lock) { scalings[ecu] }

    /** Runs [block] with [check] as the session's check, then restores the previous one. */
    fun <T> withHook(check: () -> Unit, block: () -> T): T {
        val previous = hook
        hook = check
        try {
            return block()
        } finally {
            hook = previous
        }
    }

    /**
     * Sends [serviceId] with [requestData] to [targetEcuAddress] (an ECU reply id), or to all ECUs
     * when it is null, and collects the replies until [requestTimeoutMs] ends or every expected
     * ECU has answered. Each positive payload starts with the service + 0x40; [accept] can reject
     * one. A `7F sid 78` (response pending) extends the wait, at most [MAX_PENDING] times.
     */
    internal fun requestDiagnostic(
        serviceId: Int,
        requestData: ByteArray,
        targetEcuAddress: Int? = null,
        requestTimeoutMs: Int,
        accept: (ByteArray) -> Boolean = { true },
    ): DiagnosticReply = synchronized(lock) {
        val profile = checkNotNull(spec) { "Session is not configured" }
        val started = System.nanoTime()
        val request = byteArrayOf(serviceId.toByte()) + requestData
        val message = if (profile.isCan) canFrame(targetEcuAddress?.let(::requestIdFor) ?: functionalId(), request)
            else serialFrame(request)
        val expected = targetEcuAddress?.let(::setOf) ?: store.snapshot().keys
        val values = linkedMapOf<Int, MutableList<ByteArray>>()
        val negatives = linkedMapOf<Int, Int>()
        val begun = linkedSetOf<Int>()
        hook()
        channel.clearRx()
        log("TX operation=${tracer.currentOperation} ${message.hex()}")
        if (channel.writeMessages(message, requestTimeoutMs) != 1) {
            throw IllegalStateException("Request %02X was not transmitted".format(serviceId))
        }
        var deadline = started + requestTimeoutMs * 1_000_000L
        var pending = 0
        var frames = 0
        var lastReply = started
        while (true) {
            hook()
            val now = System.nanoTime()
            val answered = expected.isNotEmpty() && expected.all { it in values || (negatives[it] ?: 0x78) != 0x78 }
            // CAN delivers each ECU's reply as one message; the other protocols may send several,
            // so they also need a quiet gap after the last one.
            if (now >= deadline || answered && (profile.isCan || now - lastReply >= QUIET_NS)) break
            val waitMs = ((deadline - now) / 1_000_000).toInt().coerceIn(1, 50)
            for (frame in channel.readMessages(8, waitMs)) {
                frames++
                log("RX operation=${tracer.currentOperation} status=%08X data=%s".format(frame.RxStatus, frame.hex()))
                val ecu = replySource(frame, profile) ?: continue
                if (targetEcuAddress != null && ecu != targetEcuAddress) continue
                val payload = replyPayload(frame, profile)
                if (payload == null) {
                    // A first-frame indication: the ECU began a reply that is still arriving.
                    if (frame.RxStatus and START_OF_MESSAGE != 0) begun += ecu
                    continue
                }
                if (payload.size >= 3 && payload[0] == 0x7F.toByte() && payload.unsignedByteAt(1) == serviceId) {
                    val nrc = payload.unsignedByteAt(2)
                    if (nrc == 0x78 && ++pending <= MAX_PENDING) deadline = maxOf(deadline, System.nanoTime() + PENDING_NS)
                    if (ecu !in values) negatives[ecu] = nrc
                    lastReply = System.nanoTime()
                    logSink("ECU-NEGATIVE sid=%02X ecu=%X nrc=%02X".format(serviceId, ecu, nrc))
                } else if (payload.unsignedByteAt(0) == serviceId + 0x40 && echoes(serviceId, requestData, payload) && accept(payload)) {
                    values.getOrPut(ecu) { mutableListOf() } += payload
                    negatives.remove(ecu)
                    lastReply = System.nanoTime()
                }
            }
        }
        noteReply(values.isNotEmpty() || negatives.isNotEmpty(), frames > 0)
        DiagnosticReply(values.mapValues { it.value.toList() }, negatives, begun, (System.nanoTime() - started) / 1_000_000)
    }

    /** True after [SILENT_LIMIT] requests in a row got no frame back at all, not even a transmit echo. */
    fun busDead(): Boolean = silentRequests >= SILENT_LIMIT

    private fun noteReply(answered: Boolean, anyFrame: Boolean) {
        if (answered) {
            val nowMs = System.currentTimeMillis()
            if (firstSeen == 0L) firstSeen = nowMs
            lastSeen = nowMs
            silentRequests = 0
        } else if (!anyFrame) silentRequests++
    }

    /** One request of [mode] and [pid] to all ECUs; the K-line keepalive sends `01 00`. */
    internal fun readPid(mode: Int, pid: Int, timeoutMs: Int): DiagnosticReply =
        requestDiagnostic(mode, byteArrayOf(pid.toByte()), requestTimeoutMs = timeoutMs)

    /** UDS 0x22 read of one DID; [address]'s route is reused when the session installed it. */
    fun readDid(address: DiagnosticAddress, did: Int, timeoutMs: Int): Outcome = synchronized(lock) {
        hook()
        val before = didFrames
        dids.readDid(address, did, timeoutMs, hasRoute(address)).also { noteReply(it != Outcome.Timeout, didFrames > before) }
    }

    /** UDS 0x22 read of several DIDs in one request; [lengthOf] gives a DID's data length when known. */
    fun readDids(address: DiagnosticAddress, didList: List<Int>, lengthOf: (Int) -> Int?, timeoutMs: Int): ResponseOutcome =
        synchronized(lock) {
            hook()
            val before = didFrames
            dids.requestDids(address, didList, lengthOf, timeoutMs, hasRoute(address))
                .also { noteReply(it != ResponseOutcome.Timeout, didFrames > before) }
        }

    private fun hasRoute(address: DiagnosticAddress): Boolean =
        !address.hasExtension && address.is29bit == spec?.is29bit && routes.containsKey(address.rxId) &&
            requestIdFor(address.rxId) == address.txId

    /**
     * Splits live PIDs into requests: by the ECU that supports them, then up to six PIDs a request
     * on CAN. A PID with no known reply length goes alone, since a shared reply could not be split.
     */
    internal fun planReads(pids: List<Int>): List<List<Int>> =
        pids.groupBy(::liveTarget).values.flatMap { group ->
            if (!activeProfile.isCan()) return@flatMap group.map(::listOf)
            val (fixed, open) = group.partition { responseLength(it) != null }
            fixed.chunked(MAX_PIDS) + open.map(::listOf)
        }

    /** Reads one planned batch; PIDs refused with NRC 11 (service not supported) come back in serviceRejected. */
    internal fun readDataValues(batch: List<Int>, isCurrent: () -> Boolean = { true }): LiveGroupReply {
        if (batch.isEmpty() || !isCurrent()) return LiveGroupReply(emptyMap(), emptySet())
        val target = liveTarget(batch.first())
        val reply = requestDiagnostic(0x01, batch.toByteArray(), target, liveTimeoutMs())
        val values = collectPids(reply, batch)
        // A silent ECU addressed physically sends the session to functional live reads.
        if (target != null && reply.values.isEmpty() && reply.negatives.isEmpty()) useFunctionalLive()
        val rejected = if (0x11 in reply.negatives.values) batch.filterNot(values::containsKey).toSet() else emptySet()
        return LiveGroupReply(values, rejected)
    }

    /** Reads the probe PID of [pids] alone, to tell silent ECUs from PIDs without data. */
    internal fun readProbeValues(pids: List<Int>, isCurrent: () -> Boolean = { true }): LiveAvailability {
        val pid = selectPid(pids)
        val target = liveTarget(pid)
        val reply = if (isCurrent()) requestDiagnostic(0x01, byteArrayOf(pid.toByte()), target, liveTimeoutMs())
            else DiagnosticReply(emptyMap(), emptyMap(), emptySet(), 0)
        val values = collectPids(reply, listOf(pid))
        val responding = reply.values.keys + reply.negatives.keys
        val probe = LivePidReply(
            data = values[pid],
            ecu = pidEcus[pid]?.takeIf { pid in values } ?: responding.firstOrNull(),
            addressing = if (target == null) Addressing.FUNCTIONAL else Addressing.PHYSICAL,
            nrc = reply.negatives.values.firstOrNull(),
            respondingEcus = responding,
        )
        return LiveAvailability(values, pid, probe, responding)
    }

    /** The PID a liveness probe asks for: the first of [pids] some ECU lists, else 00. */
    fun selectPid(pids: List<Int>): Int = pids.firstOrNull { pid -> pidMaps.values.any { pid in it } } ?: 0x00

    /** The ECU that last answered [pid]. */
    fun ecuOf(pid: Int): Int? = synchronized(lock) { pidEcus[pid] }

    /** True when replies kept coming back that did not match the PIDs asked for. */
    fun hasRepeatedFailures(): Boolean = mismatches >= SILENT_LIMIT

    /** True when live requests go to all ECUs rather than to the ECU that supports the PID. */
    fun isFunctionalLive(): Boolean = liveFallback || !activeProfile.isCan() || pidMaps.isEmpty()

    /** True when physical live reads got no answer and the session moved to functional ones. */
    fun isLiveFallbackActive(): Boolean = liveFallback

    /** Mode 01 request of [pids] to [ecu] (all ECUs when null): the data of each answered PID, and the NRC under each PID when refused. */
    internal fun requestPids(pids: List<Int>, ecu: Int?, timeoutMs: Int): PidReply {
        val reply = requestDiagnostic(0x01, pids.toByteArray(), ecu, timeoutMs)
        val nrc = reply.negatives.values.firstOrNull()
        return PidReply(collectPids(reply, pids), if (nrc == null) emptyMap() else pids.associateWith { nrc })
    }

    internal fun updatePidMap(ecu: Int, pids: Set<Int>) {
        pidMaps = pidMaps + (ecu to pids.toSortedSet())
    }

    /** The VIN (Mode 09 info type 02) of the first ECU that reports 17 characters. */
    fun readVin(timeoutMs: Int = 1_000): String? {
        val reply = requestDiagnostic(0x09, byteArrayOf(0x02), requestTimeoutMs = timeoutMs)
        return reply.values.values.firstNotNullOfOrNull { payloads ->
            // CAN: 49 02 01 and 17 characters. The other protocols: 49 02 seq and four bytes a message,
            // the first padded with zeros.
            val body = payloads.sortedBy { it.getOrNull(2) }.flatMap { it.drop(3) }.filter { it != 0.toByte() }
            String(body.toByteArray(), Charsets.US_ASCII).takeIf { vin -> vin.length == 17 && vin.all { it.isLetterOrDigit() } }
        }
    }

    /**
     * Reads Mode 03 (stored), 07 (pending) or 0A (permanent) DTCs of every ECU. Mode 0A on CAN goes
     * through [DtcScanner], with its physical fallback; the replies keep only the DTC bytes.
     */
    fun readDtcs(mode: Int, timeoutMs: Int = 1_500): PermanentDtcRead {
        val can = activeProfile.isCan()
        if (mode == 0x0A && can) return synchronized(lock) { dtcScanner().scanDtcs() }
        val reply = requestDiagnostic(mode, ByteArray(0), requestTimeoutMs = timeoutMs)
        val codes = linkedMapOf<Int, ByteArray>()
        val statuses = linkedMapOf<Int, PermanentDtcEcuStatus>()
        for ((ecu, payloads) in reply.values) {
            // CAN replies carry a count byte (43 02 01 71 21 87); the others three pairs a message.
            val bytes = if (!can) payloads.fold(ByteArray(0)) { all, p -> all + p.copyOfRange(1, p.size) }
                else payloads.first().takeIf { it.size >= 2 && it.size >= 2 + it.unsignedByteAt(1) * 2 }
                    ?.let { it.copyOfRange(2, 2 + it.unsignedByteAt(1) * 2) }
            if (bytes == null) {
                statuses[ecu] = PermanentDtcEcuStatus(EcuOutcome.MALFORMED_RESPONSE)
                continue
            }
            codes[ecu] = bytes
            statuses[ecu] = PermanentDtcEcuStatus(EcuOutcome.READ, codeCount = decodeDtcs(bytes).size)
        }
        for ((ecu, nrc) in reply.negatives) statuses.getOrPut(ecu) {
            PermanentDtcEcuStatus(
                when (nrc) {
                    0x11 -> EcuOutcome.UNSUPPORTED
                    0x22 -> EcuOutcome.CONDITIONS_NOT_CORRECT
                    0x78 -> EcuOutcome.PENDING_TIMEOUT
                    else -> EcuOutcome.NEGATIVE_RESPONSE
                },
                nrc = nrc,
            )
        }
        store.snapshot().keys.forEach { statuses.putIfAbsent(it, PermanentDtcEcuStatus(EcuOutcome.NO_RESPONSE)) }
        val malformed = statuses.filterValues { it.outcome == EcuOutcome.MALFORMED_RESPONSE }.keys
        val result = when {
            codes.isNotEmpty() -> "POSITIVE_RESPONSE"
            reply.negatives.values.any { it != 0x78 } -> "NEGATIVE_RESPONSE"
            malformed.isNotEmpty() -> "MALFORMED_RESPONSE"
            else -> "NO_ECU_RESPONSE"
        }
        logSink("DTC-%02X-END result=%s ecus=%s".format(mode, result, formatIds(codes.keys)))
        return PermanentDtcRead(
            codes,
            statuses,
            ModeRequestDiagnostics(
                mode, if (can) functionalId() else null, statuses.keys, reply.values.keys + reply.negatives.keys + reply.started,
                codes.keys, reply.negatives, malformed, reply.values.values.sumOf { it.size }, reply.elapsedMs, result,
            ),
        )
    }

    /** Mode 04: clears the DTCs and freeze frames of every ECU; [DiagnosticReply.values] lists the ECUs that confirmed. */
    internal fun clearDtcs(timeoutMs: Int = 2_000): DiagnosticReply =
        requestDiagnostic(0x04, ByteArray(0), requestTimeoutMs = timeoutMs)

    /**
     * Switches the adapter to raw 11-bit CAN at the session's baud rate, receiving only [ids]
     * (0x201 and 0x300 for TP2.0). OBD requests then fail with [CanModeException].
     */
    fun startRawCanListening(ids: List<Int>) = synchronized(lock) {
        val baud = activeProfile.baudRate
        channel.isClosed = true
        routes.clear()
        // Connecting drops the ISO 15765 channel with its filters.
        device.setParameter(5, 0, baud)
        for (id in ids) device.startFilter(1, rawFrame(0x7FF), rawFrame(id), null)
        device.clearRx()
        logSink("RAW-CAN-BEGIN baud=$baud ids=${formatIds(ids)}")
    }

    /** Runs [block], which talks raw CAN, while no other request of this session is on the bus. */
    fun <T> withRawCan(block: () -> T): T = synchronized(lock) { block() }

    private fun installRoutes(ids: Iterable<Int>) {
        val profile = checkNotNull(spec)
        for (rx in ids) {
            if (rx in routes) continue
            try {
                routes[rx] = channel.startFilter(3, canFrame(-1, ByteArray(0)), canFrame(rx, ByteArray(0)), canFrame(requestIdFor(rx), ByteArray(0)))
            } catch (e: J2534Exception) {
                // The adapter holds a limited number of flow-control filters; the rest stay unrouted.
                logSink("ROUTE-LIMIT protocol=${profile.name} installed=${routes.size} rejected=%X code=${e.code}".format(rx))
                break
            }
        }
    }

    private fun functionalId(): Int = if (spec?.is29bit == true) 0x18DB33F1 else 0x7DF

    // 7E8 is answered on 7E0; 18DAF110 on 18DA10F1.
    private fun requestIdFor(ecu: Int): Int =
        if (spec?.is29bit == true) 0x18DA00F1 or ((ecu and 0xFF) shl 8) else ecu - 8

    private fun canFrame(id: Int, payload: ByteArray) = frame(idBytes(id) + payload)

    private fun rawFrame(id: Int) = PassThruMsg().apply {
        ProtocolID = 5
        idBytes(id).copyInto(Data)
        DataSize = 4
    }

    private fun idBytes(id: Int) = ByteArray(4) { (id ushr (24 - it * 8)).toByte() }

    // ISO 14230 puts the length in the format byte; J1850 PWM uses priority 61, the others 68.
    private fun serialFrame(request: ByteArray): PassThruMsg {
        val header = when (spec?.id) {
            4 -> byteArrayOf((0xC0 or request.size).toByte(), 0x33, 0xF1.toByte())
            2 -> byteArrayOf(0x61, 0x6A, 0xF1.toByte())
            else -> byteArrayOf(0x68, 0x6A, 0xF1.toByte())
        }
        return frame(header + request)
    }

    private fun frame(data: ByteArray) = PassThruMsg().apply {
        ProtocolID = spec?.id ?: 0
        TxFlags = spec?.txFlags ?: 0
        data.copyInto(Data)
        DataSize = data.size
    }

    // The ECU id of a received frame: the CAN id, or the source address of the serial header.
    // Echoes of our own frames and frames of another protocol give null.
    private fun replySource(frame: PassThruMsg, profile: ProtocolSpec): Int? {
        if (frame.ProtocolID != profile.id || frame.RxStatus and (TX_ECHO or PADDING_ERROR) != 0) return null
        if (!profile.isCan) return if (frame.DataSize >= 4) frame.Data[2].toInt() and 0xFF else null
        if (frame.DataSize < 4) return null
        return (0..3).fold(0) { id, i -> (id shl 8) or (frame.Data[i].toInt() and 0xFF) } and 0x1FFFFFFF
    }

    private fun replyPayload(frame: PassThruMsg, profile: ProtocolSpec): ByteArray? {
        if (frame.RxStatus and START_OF_MESSAGE != 0) return null
        // ExtraDataIndex, inside the frame, is where the checksum starts.
        var end = frame.ExtraDataIndex.takeIf { it in 1 until frame.DataSize } ?: frame.DataSize
        var start = if (profile.isCan) 4 else 3
        if (profile.id == 4) {
            val length = frame.Data[0].toInt() and 0x3F
            // Length 0 in the format byte means a separate length byte follows the header.
            if (length == 0) start = 4
            end = minOf(end, start + (if (length == 0) frame.Data[3].toInt() and 0xFF else length))
        }
        return if (end > start) frame.Data.copyOfRange(start, end) else null
    }

    // Services 01, 02, 05, 06, 08 and 09 echo their first request byte; Mode 01 may ask several PIDs.
    private fun echoes(serviceId: Int, requestData: ByteArray, payload: ByteArray): Boolean {
        if (serviceId !in setOf(0x01, 0x02, 0x05, 0x06, 0x08, 0x09) || requestData.isEmpty()) return true
        return payload.size > 1 && (payload[1] == requestData[0] || serviceId == 0x01 && payload[1] in requestData)
    }

    /**
     * Splits each ECU's `41 pid data pid data…` replies into PID data. The first ECU to answer a
     * PID keeps it; PID 4F also sets that ECU's scaling.
     */
    private fun collectPids(reply: DiagnosticReply, pids: List<Int>): Map<Int, ByteArray> = synchronized(lock) {
        val values = linkedMapOf<Int, ByteArray>()
        var unmatched = false
        for ((ecu, payloads) in reply.values) for (payload in payloads) {
            var index = 1
            while (index < payload.size) {
                val pid = payload.unsignedByteAt(index)
                val length = responseLength(pid) ?: (payload.size - index - 1)
                if (pid !in pids || length <= 0 || index + 1 + length > payload.size) {
                    unmatched = true
                    break
                }
                val data = payload.copyOfRange(index + 1, index + 1 + length)
                if (values.putIfAbsent(pid, data) == null) pidEcus[pid] = ecu
                if (pid == 0x4F) Pid4FScaling.fromBytes(data)?.let { scalings[ecu] = it }
                index += 1 + length
            }
        }
        if (values.isNotEmpty()) mismatches = 0 else if (unmatched) mismatches++
        values
    }

    private fun responseLength(pid: Int): Int? =
        if (pid % 0x20 == 0) 4 else PidCatalog.getResponseBytes("%02X".format(pid))

    private fun liveTarget(pid: Int): Int? =
        if (isFunctionalLive()) null else pidMaps.entries.firstOrNull { pid in it.value }?.key

    private fun useFunctionalLive() {
        if (liveFallback) return
        liveFallback = true
        logSink("LIVE-FALLBACK addressing=FUNCTIONAL reason=no_physical_reply")
    }

    private fun liveTimeoutMs(): Int = if (activeProfile.isCan()) 300 else 600

    private fun dtcScanner() = DtcScanner(
        channel = channel,
        defaultRequestId = functionalId(),
        ecuIds = store.snapshot().keys.filterTo(linkedSetOf(), routes::containsKey),
        requestIdMapper = ::requestIdFor,
        requestBuilder = { id -> canFrame(id, byteArrayOf(0x0A)) },
        ecuIdExtractor = { msg -> replySource(msg, checkNotNull(spec)) ?: -1 },
        ecuFilter = routes::containsKey,
        payloadExtractor = { msg -> replyPayload(msg, checkNotNull(spec)) },
        logSink = logSink,
        pollHook = hook,
    )

    private fun List<Int>.toByteArray() = ByteArray(size) { this[it].toByte() }

    private fun formatIds(ids: Collection<Int>): String = ids.joinToString(",") { "%X".format(it) }.ifEmpty { "none" }

    private companion object {
        const val TX_ECHO = 0x09
        const val START_OF_MESSAGE = 0x02
        const val PADDING_ERROR = 0x10
        const val MAX_PENDING = 4
        const val MAX_PIDS = 6
        const val SILENT_LIMIT = 3
        // ISO 15765-4 P2* (5 s) after a response-pending reply; 100 ms quiet ends a serial reply.
        const val PENDING_NS = 5_000_000_000L
        const val QUIET_NS = 100_000_000L
    }
}

/** The protocol a session runs on; not valid until the session is configured. */
class ActiveProfile(private val spec: ProtocolSpec?) {
    val isValid: Boolean get() = spec != null
    val baudRate: Int get() = spec?.baud ?: 0
    val name: String? get() = spec?.name
    fun isCan(): Boolean = spec?.isCan == true

    /** K-line and J1850 carry only the OBD services, no UDS. */
    fun isObdOnly(): Boolean = spec != null && !spec.isCan
}
