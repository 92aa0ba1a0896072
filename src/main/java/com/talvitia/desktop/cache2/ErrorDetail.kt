package com.talvitia.desktop.cache2

/**
 * The TP2.0 transport channel to the engine ECU over raw 11-bit CAN frames: channel setup on
 * 0x200 (answered on 0x201), channel parameters A0/A1, link test A3, disconnect A8, and data
 * frames carrying a 2-byte length prefix, acknowledged with `0xB0 | (seq + 1)`.
 */
class ErrorDetail(
    private val can: ProbeCallback,
    private val log: (String) -> Unit,
    /** Called while waiting for frames, so a cancelled caller stops waiting. */
    private val checkActive: () -> Unit = {},
) {
    enum class QueueResult { OPENED, NO_REPLY, REJECTED }

    // The ECU names both data ids in its setup reply; these are the usual ones.
    private var txId = 0x740
    private var rxId = 0x300
    private var open = false
    private var seq = 0

    fun isOpen(): Boolean = open

    /** Sets up the channel to the engine ECU (address 0x01) and agrees the timing parameters. */
    fun open(): QueueResult {
        open = false
        seq = 0
        can.reset()
        can.setSelection(0x200, listOf(0x01, 0xC0, 0x00, 0x10, 0x00, 0x03, 0x01))
        val setup = await { it.frameId == 0x201 && it.data.size >= 6 } ?: return QueueResult.NO_REPLY
        if (setup.data[1] != 0xD0) return QueueResult.REJECTED
        txId = ((setup.data[5] and 0x07) shl 8) or setup.data[4]
        rxId = ((setup.data[3] and 0x07) shl 8) or setup.data[2]
        can.setSelection(txId, PARAMETERS)
        await { it.frameId == rxId && it.data.firstOrNull() == 0xA1 } ?: return QueueResult.NO_REPLY
        open = true
        log("TP20-OPEN tx=${txId.toString(16)} rx=${rxId.toString(16)}")
        return QueueResult.OPENED
    }

    /** Tests the link with A3; false when the ECU does not answer A1 or has dropped the channel. */
    fun isConnected(): Boolean {
        if (!open) return false
        return try {
            can.setSelection(txId, listOf(0xA3))
            await { it.frameId == rxId && it.data.firstOrNull() == 0xA1 } != null
        } catch (e: Tp20Exception) {
            false
        }
    }

    /** Sends one KWP request and returns the ECU's reply, or null when it does not come in time. */
    fun request(bytes: List<Int>): List<Int>? {
        if (!open) throw Tp20Exception("channel closed")
        val chunks = (listOf((bytes.size shr 8) and 0x7F, bytes.size and 0xFF) + bytes).chunked(7)
        chunks.forEachIndexed { i, chunk ->
            // 0x2n: more frames follow, no ack; 0x1n: last frame, ack expected.
            can.setSelection(txId, listOf((if (i == chunks.lastIndex) 0x10 else 0x20) or seq) + chunk)
            seq = (seq + 1) and 0x0F
        }
        await { it.frameId == rxId && it.data.firstOrNull()?.shr(4) == 0xB } ?: return null
        val buffer = mutableListOf<Int>()
        while (true) {
            val frame = await { it.frameId == rxId && (it.data.firstOrNull() ?: 0xFF) shr 4 in 0..3 } ?: return null
            val op = frame.data[0]
            buffer += frame.data.drop(1)
            if (op shr 4 <= 1) can.setSelection(txId, listOf(0xB0 or ((op + 1) and 0x0F)))
            if (op shr 4 == 1 || op shr 4 == 3) {
                val length = ((buffer.getOrElse(0) { 0 } and 0x7F) shl 8) or buffer.getOrElse(1) { 0 }
                return buffer.drop(2).take(length)
            }
        }
    }

    fun disconnect() {
        val wasOpen = open
        open = false
        if (wasOpen) can.setSelection(txId, listOf(0xA8))
        can.reset()
    }

    /**
     * The first frame matching [accept] within [REPLY_MS], or null. Other frames are dropped, but
     * an A8 from the ECU closes the channel.
     */
    private fun await(accept: (Tp20Frame) -> Boolean): Tp20Frame? {
        val end = System.nanoTime() + REPLY_MS * 1_000_000L
        while (true) {
            checkActive()
            val left = ((end - System.nanoTime()) / 1_000_000).toInt()
            if (left <= 0) return null
            val frame = can.getSlot(left) ?: return null
            if (accept(frame)) return frame
            if (open && frame.frameId == rxId && frame.data.firstOrNull() == 0xA8) {
                open = false
                throw Tp20Exception("disconnected by ECU")
            }
        }
    }

    companion object {
        /** A0: block size 15, ack timeout 100 ms, minimum frame gap 5 ms. */
        private val PARAMETERS = listOf(0xA0, 0x0F, 0x8A, 0xFF, 0x32, 0xFF)
        private const val REPLY_MS = 1000
    }
}
