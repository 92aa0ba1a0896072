/*
 * Runs one bounded 29-bit CAN discovery pass: it configures the device, filters and clears
 * replies, broadcasts Mode 01 PID 00, then polls until timeoutMs elapses, collecting the IDs that
 * qualify. checkStop is polled before each step and each received frame. Cancellation and
 * transient errors propagate, and other failures become UNSUPPORTED or ERROR results.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.bridge.isTransient
import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg
import java.util.concurrent.CancellationException

/** CAN 29-bit discovery: functional Mode 01 request, bounded reception with logged RX status. */
fun discover29(device: PassThruDevice, baud: Int, log: (String) -> Unit, timeoutMs: Int, checkStop: () -> Unit, nowNanos: () -> Long): Can29DiscoveryResult {
    var connected = false
    try {
        checkStop()
        device.setParameter(5, 256, baud)
        // This is set only after setParameter succeeds, so the finally block closes the device
        // only when configuration reached it.
        connected = true
        /** Pass only replies addressed to tester 0xF1. */
        device.startFilter(
            1,
            request(0x1FFFFF00, byteArrayOf()),
            request(0x18DAF100, byteArrayOf()),
            null
        )
        // Discards frames queued before the filter and request, so only replies to this broadcast
        // are counted.
        device.clearRx()

        checkStop()
        val pid01 = byteArrayOf(0x02, 0x01, 0, 0, 0, 0, 0, 0)
        val transmittedFrame = request(0x18DB33F1, pid01)
        log("TX-DISCOVERY ${transmittedFrame.hex()}")
        val written = device.writeMessages(transmittedFrame, timeoutMs)
        // The throw is handled by the catch below rather than escaping directly.
        if (written != 1) throw IllegalStateException("29-bit discovery request was not transmitted")

        // A linked set drops duplicate replies from the same ID and keeps first-seen order.
        val ids = linkedSetOf<Int>()
        // The deadline is in nanoseconds: 200 ms becomes now + 200_000_000, computed as a Long so
        // large timeouts do not overflow Int.
        val deadline = nowNanos() + timeoutMs * 1_000_000L
        while (nowNanos() < deadline) {
            checkStop()
            // Each read waits 1 to 50 ms: 120 ms left gives 50, and 0.4 ms left rounds to 0 and is
            // raised to 1.
            val remainingMs = ((deadline - nowNanos()) / 1_000_000L).coerceIn(1L, 50L).toInt()
            val responses = device.readMessages(1, remainingMs)
            /** Drain every complete frame returned by a single bounded read operation. */
            for (rx in responses) {
                checkStop()
                log("RX-DISCOVERY status=%08X data=%s".format(rx.RxStatus, rx.hex()))
                // Keeps only protocol 5 frames holding 4 ID bytes plus 7 or 8 payload bytes.
                if (rx.ProtocolID != 5 || rx.DataSize !in 11..12) continue
                if (rx.RxStatus and 0xB != 0) continue
                val id = ((rx.Data[0].toInt() and 0xFF) shl 24) or ((rx.Data[1].toInt() and 0xFF) shl 16) or
                    ((rx.Data[2].toInt() and 0xFF) shl 8) or (rx.Data[3].toInt() and 0xFF)
                /** Require a positive Mode 01 PID 00 reply before reporting discovery. */
                if (id and 0x1FFFFF00 == 0x18DAF100 && rx.Data[4].toInt() == 0x06 && rx.Data[5].toInt() == 0x41 && rx.Data[6].toInt() == 0x00) ids += id
            }
        }
        return Can29DiscoveryResult(if (ids.isEmpty()) Can29DiscoveryStatus.NO_RESPONSE else Can29DiscoveryStatus.FOUND, ids)
    } catch (exception: Exception) {
        if (exception is CancellationException || isTransient(exception)) throw exception
        val status = if (exception is J2534Exception && exception.code in setOf(1, 3, 15, 6)) Can29DiscoveryStatus.UNSUPPORTED else Can29DiscoveryStatus.ERROR
        return Can29DiscoveryResult(status, detail = exception.message)
    } finally {
        if (connected) device.close()
    }
}

private fun request(id: Int, data: ByteArray): PassThruMsg = PassThruMsg().apply {
    ProtocolID = 5
    TxFlags = 256
    for (index in 0 until 4) Data[index] = (id ushr (24 - index * 8)).toByte()
    data.copyInto(Data, 4)
    DataSize = 4 + data.size
}
