package com.talvitia.desktop.bridge

import com.talvitia.desktop.diagnostics.PidCatalog
import com.talvitia.desktop.diagnostics.decodeDtcs
import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class DemoDeviceTest {
    private val simulator = VehicleSimulator(clock = { 0L })
    private val device = DemoDevice(simulator).apply {
        // As discovery does: K-line is refused, ISO 15765 11-bit connects and gets a flow-control filter.
        assertEquals(1, assertFailsWith<J2534Exception> { setParameter(4, 0, 10_400) }.code)
        setParameter(6, 0, 500_000)
        startFilter(3, msg(0xFFFFFFFF.toInt()), msg(0x7E8), msg(0x7E0))
    }

    private fun msg(id: Int, vararg payload: Int) = PassThruMsg().apply {
        ProtocolID = 6
        TxFlags = 0x40
        val bytes = List(4) { (id ushr (24 - 8 * it)).toByte() } + payload.map { it.toByte() }
        bytes.forEachIndexed { i, b -> Data[i] = b }
        DataSize = bytes.size
    }

    /** Sends a functional request and returns the payload of the 0x7E8 reply. */
    private fun request(vararg payload: Int): List<Int> {
        assertEquals(1, device.writeMessages(msg(0x7DF, *payload), 100))
        val reply = device.readMessages(1, 100).single()
        assertEquals(listOf(0, 0, 7, 0xE8), (0..3).map { reply.Data[it].toInt() and 0xFF })
        return reply.payloadBytes().drop(4).map { it.toInt() and 0xFF }
    }

    @Test
    fun mode01RpmIsTheSimulatorsRpm() {
        val reply = request(0x01, 0x0C)
        assertEquals(listOf(0x41, 0x0C), reply.take(2))
        assertEquals(simulator.snapshot().rpm, PidCatalog.decode("0C", reply.drop(2))!!, 0.25)
    }

    @Test
    fun mode03GivesTheSampleCodesUntilMode04ClearsThem() {
        val stored = request(0x03)
        assertEquals(listOf(0x43, 2), stored.take(2))
        assertEquals(listOf("P0171", "P2187"), decodeDtcs(stored.drop(2).map { it.toByte() }.toByteArray()))
        assertEquals(listOf(0x44), request(0x04))
        assertEquals(listOf(0x43, 0), request(0x03))
    }
}
