/*
 * Sends and receives 11-bit CAN frames through a PassThru device, packing the identifier
 * big-endian into the first four message data bytes, followed by the payload. Received messages
 * are filtered, unpacked and queued in pending. getSlot hands out queued frames before polling the
 * device. reset empties that queue and clears the device receive buffer.
 */
package com.talvitia.desktop.cache2

import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.j2534.PassThruMsg

/**
 * Sends and receives raw 11-bit CAN frames for TP2.0 through a PassThru device, logging each frame.
 */
class Tp20Channel(
    private val device: PassThruDevice,
    private val logger: (String) -> Unit,
) : ProbeCallback {
    /**
     * Frames already read but not yet returned; one poll can deliver several.
     */
    private val pending = ArrayDeque<Tp20Frame>()

    override fun setSelection(
        id: Int,
        mask: List<Int>,
    ) {
        // The identifier must fit 11 bits and the payload 1 to 8 bytes, otherwise
        // IllegalArgumentException.
        require(id in 0..0x7FF && mask.size in 1..CAPACITY)
        val req = PassThruMsg()
        req.ProtocolID = 5
        req.TxFlags = 0
        // Big-endian, so id 0x7E0 becomes bytes 00 00 07 E0.
        for (i in 0..3) req.Data[i] = (id ushr (24 - i * 8)).toByte()
        mask.forEachIndexed { i, b -> req.Data[4 + i] = b.toByte() }
        req.DataSize = 4 + mask.size
        logger("TP20-TX ${Tp20Frame(id, mask)}")
        // Throws unless the device reports exactly one message written within 200 ms.
        if (device.writeMessages(req, 200) != 1) throw Tp20Exception("frame not transmitted")
    }

    override fun getSlot(deadlineMs: Int): Tp20Frame? {
        pending.removeFirstOrNull()?.let { return it }
        // A deadline of zero or less is treated as 1 ms.
        val end = System.nanoTime() + deadlineMs.coerceAtLeast(1) * 1_000_000L
        while (true) {
            val left = ((end - System.nanoTime()) / 1_000_000).toInt()
            if (left <= 0) return null
            // Waits up to the remaining time for one message, then takes up to 16 more without
            // waiting.
            parseMessages(device.readMessages(1, left) + device.readMessages(16, 0))
            pending.removeFirstOrNull()?.let { return it }
        }
    }

    override fun reset() {
        pending.clear()
        // Errors from clearing the receive buffer are ignored.
        runCatching { device.clearRx() }
    }

    private fun parseMessages(msgs: List<PassThruMsg>) {
        for (m in msgs) {
            // Only CAN frames with 1..8 data bytes and none of the status bits 0x0B set
            if (m.ProtocolID != 5 || m.DataSize !in 5..12 || m.RxStatus and 0xB != 0) continue
            var id = 0
            for (i in 0..3) id = (id shl 8) or (m.Data[i].toInt() and 0xFF)
            // Bytes 00 00 07 E8 give 0x7E8.
            id = id and 0x7FF
            // The payload is what follows the four identifier bytes: DataSize 12 gives 8 bytes.
            val bytes = IntArray(m.DataSize - 4) { m.Data[4 + it].toInt() and 0xFF }
            val f = Tp20Frame(id, bytes.toList())
            logger("TP20-RX $f")
            pending.addLast(f)
        }
    }

    companion object {
        private const val CAPACITY = 8
    }
}
