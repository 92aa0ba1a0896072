package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg
import com.talvitia.desktop.j2534.VersionInfo

/**
 * A car on ISO 15765 11-bit CAN at 500 kbit/s with one engine ECU: a request to 7DF or 7E0 is
 * answered from 7E8 with whatever [answer] gives for its bytes (hex, "01 0C 0D"). The adapter hands
 * over whole ISO-TP messages, as a J2534 device does.
 */
class FakeObdCar(private val answer: (String) -> List<String>) : PassThruDevice {
    val connects = mutableListOf<List<Int>>()
    private var connected = listOf<Int>()
    private val rx = ArrayDeque<PassThruMsg>()
    private var filters = 0

    override fun setParameter(protocolId: Int, flags: Int, baud: Int) {
        connected = listOf(protocolId, flags, baud)
        connects += connected
        rx.clear()
    }

    override fun writeMessages(msg: PassThruMsg, timeoutMs: Int): Int {
        val id = (0..3).fold(0) { acc, i -> (acc shl 8) or (msg.Data[i].toInt() and 0xFF) }
        if (connected == listOf(6, 0, 500_000) && msg.ProtocolID == 6 && id in setOf(0x7DF, 0x7E0)) {
            val request = (4 until msg.DataSize).joinToString(" ") { "%02X".format(msg.Data[it]) }
            for (reply in answer(request)) rx.addLast(PassThruMsg().apply {
                ProtocolID = 6
                val bytes = listOf(0, 0, 7, 0xE8) + reply.split(" ").map { it.toInt(16) }
                bytes.forEachIndexed { i, b -> Data[i] = b.toByte() }
                DataSize = bytes.size
            })
        }
        return 1
    }

    override fun readMessages(max: Int, timeoutMs: Int): List<PassThruMsg> = List(minOf(max, rx.size)) { rx.removeFirst() }
    override fun startFilter(type: Int, mask: PassThruMsg?, pattern: PassThruMsg?, flowControl: PassThruMsg?) = ++filters
    override fun clearRx() = rx.clear()
    override fun readVoltage() = 12.6
    override fun getInfo(): VersionInfo? = null
    override fun transmit(request: PassThruMsg): PassThruMsg = throw J2534Exception("no K-line", 1)
    override fun readData(pid: Int): ByteArray = throw J2534Exception("no K-line", 1)
    override fun clearFilters() {}
    override fun stopPeriodic() {}
    override fun stopFilter(filterId: Int) {}
    override fun open() {}
    override fun disconnect() {}
    override fun close() {}
}
