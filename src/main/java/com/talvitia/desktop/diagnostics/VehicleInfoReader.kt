/*
 * Reads three kinds of diagnostic data over a DiagnosticSession: per-ECU information items
 * (service 0x09), Mode 06 self-test results (service 0x06) and one freeze frame's DTC and values
 * (service 0x02). Each read first asks for a support bitmap to discover ECUs and what they
 * support, then queries each ECU target by target. After every answer it passes a fresh immutable
 * snapshot to onUpdate and, except in readVehicleInfo's skip path, reports progress. It also logs
 * a trace line. Every step goes through checkDeadline, so all reads on one instance share a single
 * time budget fixed at construction and respond to coroutine cancellation.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.bridge.isTransient
import com.talvitia.desktop.locale.localize
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.yield

class VehicleInfoReader(
    private val connection: DiagnosticSession,
    private val logger: (String) -> Unit = {},
    private val pacing: suspend () -> Unit = {},
    private val progress: (Int, Int, String) -> Unit = { _, _, _ -> },
    private val throttle: suspend () -> Unit = {},
    private val elapsedListener: (Long) -> Unit = {},
    timeoutMs: Long = 120_000
) {
    // The deadline is fixed once, when the reader is built, so a second read on the same instance
    // only gets what is left of the budget; the default 120_000 ms becomes 1.2e11 ns.
    private val deadlineNanos = System.nanoTime() + timeoutMs * 1_000_000

    // Checks cancellation both before and after the pacing hook and yield, because either may
    // suspend. Once the deadline passes it throws IllegalStateException, which aborts the read;
    // snapshots already sent through onUpdate remain with the caller.
    private suspend fun checkDeadline() {
        currentCoroutineContext().ensureActive(); pacing(); yield()
        currentCoroutineContext().ensureActive()
        if (System.nanoTime() >= deadlineNanos) error(localize("Достигнут лимит времени чтения; полученные данные сохранены", "Reading time limit reached; the received data is kept"))
    }

    // Explains why an ECU gave no usable value, checked in priority order. Data that arrived but
    // was not parsed comes first, then a transport error, then a negative response code, then a
    // reply that started but did not finish, and finally plain silence.
    private fun describeInfoResult(response: DiagnosticReply, id: Int): String = when {
        !response.values[id].isNullOrEmpty() -> localize("Ответ получен, формат данных не подтверждён", "Response received, data format not confirmed")
        response.error != null -> response.error
        response.negatives.containsKey(id) -> String.format(localize("Отказ ЭБУ: %02X", "ECU refusal: %02X"), response.negatives.getValue(id))
        id in response.started -> localize("Начат ответ, полные данные не получены", "Response started, full data not received")
        else -> localize("ЭБУ не ответил", "The ECU did not respond")
    }

    // Payloads of the ECU without their first two bytes
    private fun matrix(response: DiagnosticReply, ecu: Int): List<ByteArray> = response.values[ecu].orEmpty().map { it.copyOfRange(2, it.size) }

    // Emits one snapshot per information item read, and a final one through also(onUpdate) that
    // carries a notice only when no ECU was found.
    suspend fun readVehicleInfo(onUpdate: (VehicleInfoSnapshot) -> Unit): VehicleInfoSnapshot {
        checkDeadline()
        val discovered = connection.requestDiagnostic(serviceId = 0x09, requestData = byteArrayOf(0), requestTimeoutMs = 700)
        // ECUs known to the session are merged with those that answered the broadcast, so one that
        // missed the broadcast is still queried; keys are sorted for a stable order.
        val ecuIds = (connection.snapshotSources().keys + discovered.values.keys).sorted()
        val infoTypes = listOf(0x06, 0x0A, 0x08, 0x0B, 0x0D, 0x0F)
        val result = mutableListOf<EcuInfoSnapshot>()

        // With no ECUs the product is 0, so it is clamped to 1; this keeps the progress total from
        // being zero.
        val total = maxOf(ecuIds.size * infoTypes.size, 1)
        var completed = 0
        for (ecuId in ecuIds) {
            checkDeadline()
            // A 4-byte payload is the support bitmap. On non-CAN profiles there is no targeted
            // retry, and a null bitmap means every item is tried.
            var supportPayload = matrix(discovered, ecuId).firstOrNull { it.size == 4 }
            if (supportPayload == null && connection.activeProfile.isCan()) {
                val supportResponse = connection.requestDiagnostic(serviceId = 0x09, requestData = byteArrayOf(0), targetEcuAddress = ecuId, requestTimeoutMs = 500)
                checkDeadline()
                supportPayload = matrix(supportResponse, ecuId).firstOrNull { it.size == 4 }
            }
            val supported = supportPayload?.let { decodeSupportedPids(0, it) }
            val items = mutableListOf<VehicleInfoItem>()
            for (id in infoTypes) {
                checkDeadline()
                // A skipped item still advances completed, so later progress counts stay aligned
                // with total, but no progress call is made for it.
                if (supported != null && id !in supported) {
                    completed++
                    continue
                }
                // The predicate passed to requestDiagnostic accepts a payload only when it decodes
                // for this id after the two leading bytes are dropped.
                val response = connection.requestDiagnostic(serviceId = 0x09, requestData = byteArrayOf(id.toByte()), targetEcuAddress = ecuId, requestTimeoutMs = 900) { payload ->
                    ObdInfoParser.decodeInfoItems(id, payload.copyOfRange(2, payload.size)) != null
                }
                checkDeadline()
                val answers = matrix(response, ecuId)
                // On CAN each answer is decoded on its own and the first that decodes wins; other
                // profiles stitch all answers together through reassembleInfo.
                val raw = if (connection.activeProfile.isCan()) {
                    answers.firstNotNullOfOrNull { ObdInfoParser.decodeInfoItems(id, it) }
                } else {
                    ObdInfoParser.reassembleInfo(id, answers)
                }
                val row = VehicleInfoItem(id, ObdInfoParser.infoTypeName(id), raw ?: emptyList(), when {
                    raw != null -> null
                    answers.isNotEmpty() -> localize("Неполный или неизвестный формат ответа", "Incomplete or unknown response format")
                    else -> describeInfoResult(response, ecuId)
                })
                items += row
                logger("VEHICLE-INFO ecu=%X id=%02X result=%s values=%s".format(ecuId, id, row.notice ?: "VALUE", row.values))
                // The ECU's entry is replaced rather than appended, so each snapshot holds exactly
                // one growing entry per ECU.
                result.removeAll { it.ecu == ecuId }
                result += EcuInfoSnapshot(ecuId, supported ?: emptySet(), items.toList())
                onUpdate(VehicleInfoSnapshot(result.toList()))
                completed++
                progress(completed, total, String.format(localize("Паспорт ECU %X: %s", "ECU information %X: %s"), ecuId, row.label))
            }
            // Adds an empty entry for an ECU whose items were all skipped, so it still appears in
            // the result.
            if (items.isEmpty()) result += EcuInfoSnapshot(ecuId, supported ?: emptySet(), emptyList())
        }
        return VehicleInfoSnapshot(result.toList(), if (result.isEmpty()) localize("Ответы на запрос сведений об ECU не получены", "No responses to the ECU information request") else null).also(onUpdate)
    }

    suspend fun readSelfTests(onUpdate: (SelfTestSnapshot) -> Unit): SelfTestSnapshot {
        // Non-CAN profiles return a notice-only snapshot at once, with no request sent.
        if (!connection.activeProfile.isCan()) return SelfTestSnapshot(notice = localize("Расшифровка результатов Mode 06 реализована для CAN", "Mode 06 result decoding is implemented for CAN")).also(onUpdate)
        checkDeadline()
        val discovered = connection.requestDiagnostic(serviceId = 0x06, requestData = byteArrayOf(0), requestTimeoutMs = 700)
        val ecuIds = (connection.snapshotSources().keys + discovered.values.keys).sorted()
        val result = mutableListOf<MonitorTestResult>()
        var malformedCount = 0
        var completed = 0

        for (ecuId in ecuIds) {
            val discoveredMids = linkedSetOf<Int>()
            // Walks the support bitmaps group by group, reusing the broadcast reply for group 0
            // when this ECU answered it. The walk stops on a missing 4-byte bitmap, or when the
            // decoded set lacks mid + 0x20; for example, the group 0x20 bitmap is requested only
            // if 0x20 was listed.
            for (mid in offsets) {
                checkDeadline()
                val support = if (mid == 0 && discovered.values[ecuId] != null) {
                    discovered
                } else {
                    connection.requestDiagnostic(serviceId = 0x06, requestData = byteArrayOf(mid.toByte()), targetEcuAddress = ecuId, requestTimeoutMs = 450)
                }
                checkDeadline()
                val payload = matrix(support, ecuId).firstOrNull { it.size == 4 } ?: break
                discoveredMids += decodeSupportedPids(mid, payload)
                if (mid + 0x20 !in discoveredMids) break
            }
            // Multiples of 0x20 are support-bitmap ids, not test ids, so they are dropped.
            val ecuMids = discoveredMids.filter { it % 0x20 != 0 }.sorted()
            for (mid in ecuMids) {
                checkDeadline()
                val response = connection.requestDiagnostic(serviceId = 0x06, requestData = byteArrayOf(mid.toByte()), targetEcuAddress = ecuId, requestTimeoutMs = 900)
                checkDeadline()
                // A payload that does not parse is counted and logged, and the loop moves on; the
                // count later takes precedence over an empty result in the final notice.
                for (payload in response.values[ecuId].orEmpty()) {
                    val parsed = MonitorTestParser.parseMonitorResults(ecuId, mid, payload)
                    if (parsed == null) {
                        malformedCount += 1
                        logger("SELFTEST-MALFORMED ecu=%X mid=%02X raw=%s".format(ecuId, mid, payload.toHexString()))
                        continue
                    }
                    parsed.forEach { test ->
                        result.removeAll { it.ecu == ecuId && it.mid == test.mid && it.tid == test.tid }
                        result += test
                        logger("SELFTEST ecu=%X mid=%02X tid=%02X scale=%02X result=%s value=%s min=%s max=%s raw=%s".format(ecuId, test.mid, test.tid, test.scaleId, test.status, test.value, test.minimum, test.maximum, test.raw))
                    }
                }
                onUpdate(SelfTestSnapshot(result.toList()))
                completed += 1
                // The total is completed plus the mids still left for this ECU, so it grows as
                // each ECU starts. For example, with 3 mids the first call reports 1 of 3; on the
                // next ECU, with 2 mids, completed 4 reports 4 of 5.
                progress(
                    completed,
                    completed + ecuMids.size - ecuMids.indexOf(mid) - 1,
                    String.format(localize("Самотесты ECU %X: MID %02X", "ECU self-tests %X: MID %02X"), ecuId, mid),
                )
            }
        }

        return SelfTestSnapshot(
            result.toList(),
            when {
                malformedCount > 0 -> localize("Неполных или некорректных ответов: $malformedCount", "Incomplete or invalid responses: $malformedCount")
                result.isEmpty() -> localize("Результаты самотестов не получены или не поддерживаются ECU", "Self-test results not received or not supported by the ECU")
                else -> null
            },
        ).also(onUpdate)
    }
    // Reads the DTC that stored freeze frame number frame for each ECU, then the frame's parameter
    // values when that DTC is confirmed.
    suspend fun readFreezeFrames(frame: Int, currentDtcs: Map<Int, Set<String>>?, onUpdate: (FreezeFrameSnapshot) -> Unit): FreezeFrameSnapshot {
        require(frame in 0..0xFF)
        var readAt: Instant? = null
        // Wraps every freeze-frame request. It records the first request time as readAt and
        // reports elapsed nanoseconds even when the request fails. The data argument is the
        // expected value byte count, so a matching payload has data + 3 bytes, with the frame
        // number at index 2; a DTC request with data 2 expects 5 bytes.
        suspend fun request(
            mode: Int,
            ecu: Int?,
            data: Int,
        ): DiagnosticReply {
            checkDeadline()
            throttle()
            currentCoroutineContext().ensureActive(); pacing()
            val elapsed = System.nanoTime()
            readAt = readAt ?: Instant.now()
            val timeout = when {
                ecu == null -> 700
                // A request for a group in offsets fetches a support map and gets 450 ms; other
                // targeted requests get 500 ms, and the broadcast gets 700 ms.
                mode in offsets -> 450
                else -> 500
            }
            val response =
                try {
                    connection.requestDiagnostic(
                        serviceId = 0x02,
                        requestData = byteArrayOf(mode.toByte(), frame.toByte()),
                        targetEcuAddress = ecu,
                        requestTimeoutMs = timeout,
                    ) {
                        it.size == data + 3 && it.unsignedByteAt(2) == frame
                    }
                } catch (error: Exception) {
                    // Cancellation and transient errors propagate. Any other failure becomes an
                    // empty reply carrying the message, so describeInfoResult reports it and the
                    // ECU loop continues.
                    if (error is CancellationException || isTransient(error)) throw error
                    DiagnosticReply(
                        emptyMap(),
                        emptyMap(),
                        emptySet(),
                        0,
                        error.message ?: localize("Ошибка чтения", "Read error"),
                    )
                } finally {
                    elapsedListener(System.nanoTime() - elapsed)
                }
            checkDeadline()
            return response
        }
        val discovered = request(0x02, null, 2)
        // When a current DTC map is given, only its ECUs are read; otherwise, as in the other
        // reads, known and responding ECUs are merged.
        val ecuIds = (currentDtcs?.keys ?: (connection.snapshotSources().keys + discovered.values.keys)).sorted()
        val result = mutableListOf<FreezeEcuSnapshot>()
        var completed = 0
        for (ecuId in ecuIds) {
            checkDeadline()
            var dtcResponse = discovered
            // After matrix strips the header, a DTC answer is the frame byte plus two DTC bytes.
            // If the broadcast lacks a match for this ECU, it is asked directly.
            var payload = matrix(discovered, ecuId).firstOrNull { it.size == 3 && it.unsignedByteAt(0) == frame }
            if (payload == null) {
                dtcResponse = request(0x02, ecuId, 2)
                payload = matrix(dtcResponse, ecuId).firstOrNull { it.size == 3 && it.unsignedByteAt(0) == frame }
            }
            val dtc = payload?.copyOfRange(1, 3)?.let(::decodeDtcs)?.firstOrNull()
            // A valid answer whose two bytes decode to no DTC means the frame is empty. That case
            // is marked complete with absence confirmed.
            val dtcCleared = payload != null && dtc == null
            // Without a DTC filter every decoded code counts as listed.
            val dtcListed = currentDtcs == null || dtc in currentDtcs[ecuId].orEmpty()
            val notice = when {
                dtcCleared -> localize("Сохранённого стоп-кадра нет", "No stored freeze frame")
                payload == null -> localize("DTC стоп-кадра не подтверждён: " + describeInfoResult(dtcResponse, ecuId), "Freeze frame DTC not confirmed: " + describeInfoResult(dtcResponse, ecuId))
                !dtcListed -> localize("Код стоп-кадра отсутствует в текущем списке ошибок этого ЭБУ", "The freeze frame code is not in this ECU's current code list")
                else -> null
            }
            // Adds a placeholder entry first; later updates overwrite result[lastIndex], which is
            // this ECU's entry.
            result += FreezeEcuSnapshot(ecuId, dtc, emptyList(), notice = notice, complete = dtcCleared, absenceConfirmed = dtcCleared)
            onUpdate(FreezeFrameSnapshot(frame, result.toList(), readAt = readAt))
            logger("FREEZE-DTC ecu=%X frame=%d dtc=%s result=%s".format(ecuId, frame, dtc, notice ?: "MATCHED"))
            // Values are read only for a DTC that was found and is in the current list.
            if (dtc == null || !dtcListed) continue
            val values = mutableListOf<FrozenValue>()
            val notices = mutableListOf<String>()
            var supportedMapCount = 0
            val seenPids = linkedSetOf<Int>()
            for (group in offsets) {
                checkDeadline()
                val map = request(group, ecuId, 4)
                val supported =
                    matrix(map, ecuId).firstOrNull { it.size == 5 && it.unsignedByteAt(0) == frame }
                        ?.let { decodeSupportedPids(group, it.copyOfRange(1, 5)) }
                if (supported == null) {
                    logger("FREEZE-MAP ecu=%X frame=%d group=%02X result=%s".format(ecuId, frame, group, describeInfoResult(map, ecuId)))
                    // Refusals 0x11, 0x12 and 0x31 are not reported as a missing map
                    if (map.negatives[ecuId] !in setOf(0x11, 0x12, 0x31)) notices += String.format(localize("Карта %02X не получена", "Map %02X not received"), group)
                    continue
                }
                supportedMapCount += 1
                // seenPids drops a PID already taken from an earlier map. The filter also excludes
                // support-map ids, 0x01, 0x02, 0x41 and PIDs with no catalog group.
                val pidIds = supported
                    .filter { seenPids.add(it) && it % 0x20 != 0 && it !in setOf(0x01, 0x02, 0x41) && PidCatalog2.getPidGroup("%02X".format(it)).isNotEmpty() }
                    .sortedWith(ThenNaturalComparator(PriorityComparator.Common()))
                for (pidId in pidIds) {
                    val pid = "%02X".format(pidId)
                    val size = PidCatalog.getResponseBytes(pid)
                    // A catalog PID without a known response size throws IllegalArgumentException,
                    // ending the whole read.
                    requireNotNull(size)
                    val response = request(pidId, ecuId, size)
                    // The value bytes follow the frame byte and are accepted only at exactly the
                    // catalog size.
                    val raw = matrix(response, ecuId).firstOrNull { it.size == 1 + size && it.unsignedByteAt(0) == frame }?.copyOfRange(1, 1 + size)
                    if (raw != null) {
                        val bytes = raw.map { it.toInt() and 0xFF }
                        // One PID can yield several fields; only descriptors whose isSupported
                        // accepts the bytes are decoded.
                        PidCatalog2.getPidGroup(pid).filter { it.isSupported(bytes) }.forEach { descriptor ->
                            val decoded = PidCatalog2.decodeValue(descriptor.key, raw, connection.findValue(ecuId))
                            val frozen = FrozenValue(pid, descriptor.key, localize(descriptor.nameRu, descriptor.nameEn), descriptor.unit, decoded, PidCatalog2.describeStatus(descriptor.key, decoded))
                            values += frozen
                            logger("FREEZE-FIELD ecu=%X frame=%d key=%s value=%s unit=%s".format(ecuId, frame, descriptor.key, decoded, descriptor.unit))
                        }
                        logger("FREEZE-VALUE ecu=%X frame=%d pid=%s raw=%s".format(ecuId, frame, pid, raw.toHexString()))
                    } else notices += "PID $pid: ${describeInfoResult(response, ecuId)}"
                    // Interim snapshots are always marked incomplete with a "reading continues"
                    // notice.
                    result[result.lastIndex] = FreezeEcuSnapshot(ecuId, dtc, values.toList(), notice = localize("Чтение продолжается", "Reading continues"), complete = false)
                    onUpdate(FreezeFrameSnapshot(frame, result.toList(), readAt = readAt))
                    completed += 1
                    // Progress counts only the PIDs left in the current map group, so the total
                    // resets its horizon for each group.
                    progress(completed, completed + pidIds.size - pidIds.indexOf(pidId) - 1, localize("Стоп-кадр: PID $pid", "Freeze frame: PID $pid"))
                }
            }
            if (supportedMapCount == 0) notices += localize("Карта параметров стоп-кадра не получена", "Freeze frame parameter map not received")
            if (values.none { it.hasUsableValue }) notices += localize("Достоверные значения не получены", "No valid values received")
            if (values.any { !it.hasUsableValue }) notices += localize("Часть значений недоступна", "Some values are unavailable")
            // Duplicate notices are merged into one string. The entry is complete only when no
            // notice was raised.
            result[result.lastIndex] = FreezeEcuSnapshot(ecuId, dtc, values.toList(), notices.distinct().takeIf(List<String>::isNotEmpty)?.joinToString("; "), complete = notices.isEmpty())
            onUpdate(FreezeFrameSnapshot(frame, result.toList(), readAt = readAt))
        }
        // The final snapshot carries a notice only when no ECU was processed.
        return FreezeFrameSnapshot(frame,result.toList(),if (result.isEmpty()) localize("Ответы на запрос стоп-кадра не получены", "No responses to the freeze frame request") else null,readAt).also(onUpdate)
    }
}
