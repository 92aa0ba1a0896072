/*
 * Sends one read request for a list of identifiers over a pass-through channel and waits for the
 * matching reply, yielding values, a negative code, a timeout or a pending limit. readDid and
 * requestDids check their arguments and share executeRequest. executeRequest may start a filter,
 * clears the receive queue and transmits, then reads frames until a deadline, logging every step
 * under one request id. Frames are screened by protocol, status bits and header before their
 * payload is examined, and positive payloads go to parse, which splits the joined identifier and
 * data pairs by backtracking. finish logs each returned outcome, and a filter started here is
 * stopped in finally.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.j2534.PassThruMsg
import java.util.concurrent.atomic.AtomicLong

internal class DidRequester(private val channel: PassThruDevice, private val logger: (String) -> Unit) {
    /**
     * With no length hints every data length is tried, and a positive reply that lacks this
     * identifier counts as a timeout.
     */
    fun readDid(address: DiagnosticAddress, did: Int, timeoutMs: Int, persistentFilter: Boolean): Outcome {
        require(did in 0..0xFFFF && timeoutMs in 1..3000)
        return when (val outcome = executeRequest(address, listOf(did), { null }, timeoutMs, persistentFilter)) {
            is ResponseOutcome.Values -> outcome.data[did]?.let { Outcome.Value(it) } ?: Outcome.Timeout
            is ResponseOutcome.Negative -> Outcome.Negative(outcome.code)
            ResponseOutcome.Timeout -> Outcome.Timeout
            ResponseOutcome.PendingLimit -> Outcome.PendingLimit
        }
    }

    fun requestDids(
        address: DiagnosticAddress,
        didList: List<Int>,
        dataSize: (Int) -> Int?,
        timeoutMs: Int,
        persistentFilter: Boolean,
    ): ResponseOutcome {
        // Allows 1 to 32 identifiers, each 16-bit, and a timeout of 1 to 3000 ms; the reply must
        // list the identifiers in this order to parse.
        require(didList.isNotEmpty() && didList.size <= 32 && didList.all { it in 0..0xFFFF } && timeoutMs in 1..3000)
        require(didList.toSet().size == didList.size) { "Duplicate DID in one request" }
        return executeRequest(address, didList, dataSize, timeoutMs, persistentFilter)
    }

    private fun executeRequest(
        address: DiagnosticAddress,
        didList: List<Int>,
        dataSize: (Int) -> Int?,
        timeoutMs: Int,
        persistentFilter: Boolean,
    ): ResponseOutcome {
        // The counter lives in the companion object, so ids stay distinct across all requesters in
        // the process.
        val requestId = requestCounter.incrementAndGet()
        val started = System.nanoTime()
        var framesSeen = 0
        val didText = didList.joinToString(",") { "%04X".format(it) }
        val requestText = "id=$requestId tx=%X rx=%X did=$didText".format(address.txId, address.rxId)
        logger(
            "DID-BEGIN $requestText timeout_ms=$timeoutMs extended=${address.hasExtension} " +
                "filter_reused=$persistentFilter",
        )
        // Reply frames start with the four-byte receive id, plus its extension byte if one is
        // present, and are matched against this prefix.
        val expectedReplyPrefix = buildRequestHeader(address.rxId, address.rxExtension)
        val expectedRequestPrefix = buildRequestHeader(address.txId, address.txExtension)
        var filterId: Int? = null
        try {
            // With persistentFilter true no filter is started here, and finally then has nothing
            // to stop.
            if (!persistentFilter) {
                // Filter type 3: flow-control filter
                filterId = channel.startFilter(
                    3,
                    message(address, ByteArray(expectedReplyPrefix.size) { 0xFF.toByte() }),
                    message(address, expectedReplyPrefix),
                    message(address, expectedRequestPrefix),
                )
            }
            // Frames queued before the request are dropped so they cannot be mistaken for its
            // reply.
            channel.clearRx()
            // The L suffix makes this a Long product: 3000 ms gives 3,000,000,000 ns, which is
            // above Int.MAX_VALUE.
            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            val data = ByteArray(1 + didList.size * 2)
            data[0] = 0x22.toByte()
            // Each identifier is written high byte first, so [0xF190, 0x0101] becomes 22 F1 90 01
            // 01.
            didList.forEachIndexed { index, did ->
                data[1 + index * 2] = (did ushr 8).toByte()
                data[2 + index * 2] = did.toByte()
            }
            val request = message(address, expectedRequestPrefix + data)
            logger("DID-TX $requestText flags=%08X data=${request.hex()}".format(request.TxFlags))
            // Any count other than one sent frame aborts through the catch block, which logs and
            // rethrows.
            if (channel.writeMessages(request, timeoutMs) != 1) {
                throw IllegalStateException("DID request was not transmitted")
            }
            var pending = 0
            while (System.nanoTime() < deadline) {
                // Remaining time in whole ms, at least 1 so the read still blocks: 2.5 ms left
                // waits 2 ms, and 0.4 ms left waits 1 ms.
                val waitMs = ((deadline - System.nanoTime()) / 1_000_000).toInt().coerceIn(1, timeoutMs)
                // One blocking read for the first frame, then a zero-wait drain of up to 32 more
                // frames already queued.
                val frames = channel.readMessages(1, waitMs) + channel.readMessages(32, 0)
                frames.forEach { frame ->
                    framesSeen++
                    val backingSize = frame.Data.size
                    // Frames whose DataSize falls outside the backing array are logged without
                    // their bytes.
                    val validData = frame.DataSize in 0..backingSize
                    val dataText = if (validData) frame.hex() else "<invalid size>"
                    logger("DID-RX $requestText status=%08X size=%d extra=%d data=$dataText".format(
                        frame.RxStatus,
                        frame.DataSize,
                        frame.ExtraDataIndex,
                    ))
                }
                for (frame in frames) {
                    // Protocol 6 (ISO 15765) frames addressed like the request, carrying more than the header
                    if (frame.ProtocolID != 6 || frame.DataSize < expectedReplyPrefix.size + 1 ||
                        frame.DataSize > frame.Data.size ||
                        frame.RxStatus and 0x1b != 0 ||
                        (frame.RxStatus and 0x80 != 0) != address.hasExtension ||
                        (frame.RxStatus and 0x100 != 0) != address.is29bit ||
                        expectedReplyPrefix.indices.any { frame.Data[it] != expectedReplyPrefix[it] }
                    ) {
                        continue
                    }
                    // ExtraDataIndex ends the payload only when it lies inside the frame;
                    // otherwise the whole DataSize is used, so DataSize 10 with index 0 gives 10.
                    val payloadStart = frame.ExtraDataIndex.takeIf {
                        it in 1 until frame.DataSize
                    } ?: frame.DataSize
                    if (payloadStart <= expectedReplyPrefix.size) {
                        continue
                    }
                    val payload = frame.Data.copyOfRange(expectedReplyPrefix.size, payloadStart)
                    if (payload.size >= 3 && payload[0] == 0x7F.toByte() && payload[1] == 0x22.toByte()) {
                        val code = payload[2].toInt() and 0xFF
                        // Code 0x78 is counted as pending instead of ending the request; any other
                        // negative code ends it at once.
                        if (code != 0x78) {
                            return finish(didList, requestText, started, framesSeen, ResponseOutcome.Negative(code))
                        }
                        logger("DID-PENDING $requestText nrc=78 count=${pending + 1}")
                        // The fourth pending reply ends the request; earlier ones fall through to
                        // the check below and are skipped.
                        if (++pending >= 4) {
                            return finish(didList, requestText, started, framesSeen, ResponseOutcome.PendingLimit)
                        }
                    }
                    if (payload.size < 3 || payload[0] != 0x62.toByte()) {
                        continue
                    }
                    // If a positive reply does not parse against the request, reading continues
                    // until the deadline.
                    val parsed = parse(payload, didList, dataSize)
                    if (parsed != null) {
                        return finish(didList, requestText, started, framesSeen, parsed)
                    }
                }
            }
            // A deadline reached after at least one pending reply reports PendingLimit rather than
            // Timeout.
            return finish(
                didList,
                requestText,
                started,
                framesSeen,
                if (pending > 0) ResponseOutcome.PendingLimit else ResponseOutcome.Timeout,
            )
        } catch (error: Throwable) {
            logger("DID-END $requestText result=ERROR frames=$framesSeen elapsed_ms=" +
                "${(System.nanoTime() - started) / 1_000_000} error=$error")
            throw error
        } finally {
            // Runs on every exit, including a return from inside the loop or a rethrown error.
            filterId?.let(channel::stopFilter)
        }
    }

    private fun finish(
        didList: List<Int>,
        requestText: String,
        started: Long,
        framesSeen: Int,
        outcome: ResponseOutcome,
    ): ResponseOutcome {
        val reason = when (outcome) {
            is ResponseOutcome.Values -> if (didList.size == 1 && outcome.data.size == 1) {
                "POSITIVE bytes=${outcome.data.values.first().size} raw=" +
                    outcome.data.values.first().joinToString(" ") { "%02X".format(it) }
            } else {
                "POSITIVE answered=${outcome.data.size}/${didList.size} " +
                    outcome.data.entries.joinToString(" ") { (did, bytes) ->
                        "%04X=${bytes.joinToString("") { "%02X".format(it) }}".format(did)
                    } +
                    if (outcome.unparsed.isEmpty()) "" else
                        " unparsed=" + outcome.unparsed.joinToString("") { "%02X".format(it) }
            }
            is ResponseOutcome.Negative -> "NEGATIVE nrc=%02X".format(outcome.code)
            ResponseOutcome.Timeout -> "TIMEOUT"
            ResponseOutcome.PendingLimit -> "PENDING_LIMIT"
        }
        logger(
            "DID-END $requestText result=$reason frames=$framesSeen " +
                "elapsed_ms=${(System.nanoTime() - started) / 1_000_000}",
        )
        return outcome
    }

    private fun buildRequestHeader(canId: Int, extendedAddress: Int?): ByteArray {
        // The CAN id is written big-endian, so 0x7E8 with extension 0x10 gives 00 00 07 E8 10.
        val idBytes = byteArrayOf((canId ushr 24).toByte(), (canId ushr 16).toByte(), (canId ushr 8).toByte(), canId.toByte())
        return idBytes + (extendedAddress?.let { byteArrayOf(it.toByte()) } ?: byteArrayOf())
    }

    private fun message(address: DiagnosticAddress, data: ByteArray): PassThruMsg = PassThruMsg().apply {
        ProtocolID = 6
        TxFlags = address.addressingFlags
        data.copyInto(Data)
        DataSize = data.size
    }

    companion object {
        private val requestCounter = AtomicLong()

        fun parse(
            payload: ByteArray,
            requestedDids: List<Int>,
            lengthOf: (Int) -> Int?,
        ): ResponseOutcome.Values? {
            // The first identifier must be one that was requested; parsing then starts at offset
            // 1, just past the reply byte.
            if (payload.size < 3 || readUint16(payload, 1) !in requestedDids) {
                return null
            }
            return parseEntries(payload, 1, requestedDids, 0, lengthOf)
                ?.let { ResponseOutcome.Values(it) }
        }

        private fun readUint16(bytes: ByteArray, offset: Int): Int =
            ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

        // Tries each candidate data length for the DID until the rest of the payload parses as later DIDs
        private fun parseEntries(
            payload: ByteArray,
            offset: Int,
            request: List<Int>,
            cursor: Int,
            lengthOf: (Int) -> Int?,
        ): LinkedHashMap<Int, ByteArray>? {
            if (offset == payload.size) return linkedMapOf()
            if (offset + 2 > payload.size) return null
            val did = readUint16(payload, offset)
            // The search starts at cursor, so identifiers must appear in request order and none
            // can repeat.
            val requestIndex = (cursor until request.size).firstOrNull { request[it] == did }
                ?: return null
            val dataOffset = offset + 2
            val remaining = payload.size - dataOffset
            // Each identifier must carry at least one data byte.
            if (remaining < 1) return null
            val fixedLength = lengthOf(did)
            // The hinted length is tried first if it fits, then all others in ascending order: a
            // hint of 3 with 5 bytes left gives 3, 1, 2, 4, 5.
            val lengths = buildList {
                if (fixedLength != null && fixedLength in 1..remaining) add(fixedLength)
                for (length in 1..remaining) if (fixedLength == null || length != fixedLength) add(length)
            }
            for (length in lengths) {
                val next = dataOffset + length
                // A length is kept only if it ends the payload or is followed by a later requested
                // identifier.
                if (next != payload.size && (next + 2 > payload.size ||
                        (requestIndex + 1 until request.size).none { request[it] == readUint16(payload, next) })
                ) {
                    continue
                }
                // For request [F190, 0101] and payload 62 F1 90 AA BB 01 01 CC with no hints,
                // length 1 is followed by BB 01 and rejected. Length 2 is followed by 01 01, whose
                // recursion takes CC to the end, giving F190=AABB and 0101=CC.
                val suffix = parseEntries(payload, next, request, requestIndex + 1, lengthOf) ?: continue
                return linkedMapOf(did to payload.copyOfRange(dataOffset, next)).apply { putAll(suffix) }
            }
            return null
        }
    }
}
