/*
 * Runs ErrorDetail over a Tp20Channel whose PassThruDevice is an in-memory raw-CAN bus. Each
 * written message is turned into a Tp20Frame and fed to a simulated TP2.0 ECU. The ECU's replies
 * are queued as received messages for the channel to read. The test opens the channel, sends an
 * init request and a group-one read, parses the group reply, and then checks that requests fail
 * after disconnect.
 */
package com.talvitia.desktop.cache2

import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.bridge.ProtocolType
import com.talvitia.desktop.bridge.Tp20Session
import com.talvitia.desktop.bridge.VehicleSimulator
import com.talvitia.desktop.j2534.PassThruMsg
import com.talvitia.desktop.j2534.VersionInfo
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class ErrorDetailTest {
    /** A raw-CAN device whose bus holds only the simulated TP2.0 ECU. */
    private class RawCanBus(private val ecu: Tp20Session) : PassThruDevice {
        /**
         * Replies waiting to be read, oldest first; only writeMessages fills this queue.
         */
        private val rx = ArrayDeque<PassThruMsg>()

        override fun writeMessages(msg: PassThruMsg, timeoutMs: Int): Int {
            // The first four data bytes hold the CAN ID big-endian, so the bytes 00 00 07 40 fold
            // to 0x740.
            val id = (0..3).fold(0) { acc, i -> (acc shl 8) or (msg.Data[i].toInt() and 0xFF) }
            // Everything after the ID is the frame payload, masked to unsigned values from 0 to
            // 255.
            val data = (4 until msg.DataSize).map { msg.Data[it].toInt() and 0xFF }
            // Each frame the ECU answers with is encoded the same way, ID first and then payload,
            // and queued in the order returned.
            ecu.handleFrame(Tp20Frame(id, data)).forEach { reply ->
                rx.addLast(PassThruMsg().apply {
                    ProtocolID = 5
                    // Shifts of 24, 16, 8 and 0 write the reply ID back big-endian; toByte keeps
                    // the low eight bits of each shifted value.
                    for (i in 0..3) Data[i] = (reply.frameId ushr (24 - i * 8)).toByte()
                    reply.data.forEachIndexed { i, b -> Data[4 + i] = b.toByte() }
                    DataSize = 4 + reply.data.size
                })
            }
            // Always reports one message written, whatever the ECU did with it.
            return 1
        }

        /**
         * Hands out and removes up to max queued replies; returns an empty list at once when none
         * are waiting, ignoring timeoutMs.
         */
        override fun readMessages(max: Int, timeoutMs: Int): List<PassThruMsg> =
            List(minOf(max, rx.size)) { rx.removeFirst() }

        override fun clearRx() = rx.clear()
        override fun getInfo(): VersionInfo? = null
        /**
         * These calls throw IllegalStateException, so any use of them fails the test.
         */
        override fun transmit(request: PassThruMsg) = error("not on raw CAN")
        override fun readData(pid: Int) = error("not on raw CAN")
        override fun readVoltage() = 12.0
        override fun clearFilters() {}
        override fun stopPeriodic() {}
        override fun stopFilter(filterId: Int) {}
        override fun startFilter(type: Int, mask: PassThruMsg?, pattern: PassThruMsg?, flowControl: PassThruMsg?) = 1
        override fun open() {}
        override fun disconnect() {}
        override fun close() {}
        override fun setParameter(protocolId: Int, flags: Int, baud: Int) {}
    }

    @Test
    fun opensReadsGroupOneAndDisconnects() {
        val simulator = VehicleSimulator().apply { protocol = ProtocolType.TP20 }
        // Both trailing lambdas are no-op callbacks.
        val channel = ErrorDetail(Tp20Channel(RawCanBus(Tp20Session(simulator))) {}, {})

        assertEquals(ErrorDetail.QueueResult.OPENED, channel.open())
        // The init request's reply comes back as its payload bytes only.
        assertEquals(listOf(0x50, 0x89), channel.request(ResponseParser.initRequest()))
        val reply = channel.request(ResponseParser.groupRequest(1))
        val parsed = ResponseParser.parseResponse(reply, 1)
        assertTrue(parsed is ResponseParser.ParseResult.Fields && parsed.fields.isNotEmpty(), "$parsed")

        channel.disconnect()
        // After disconnect, a request throws Tp20Exception.
        assertFailsWith<Tp20Exception> { channel.request(ResponseParser.groupRequest(1)) }
    }
}
