/*
 * Runs DiagnosticSession against FakeObdCar, which answers a fixed table of hex requests from ECU
 * 7E8 on ISO 15765 at 500 kbit/s. connect runs protocol discovery with a shortened confirmation
 * time and returns the session. Each test then reads PIDs, the VIN, trouble codes or DIDs, or
 * switches the adapter to raw CAN.
 */
package com.talvitia.desktop.diagnostics

import kotlinx.coroutines.runBlocking
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

class DiagnosticSessionTest {
    /**
     * The VIN as space-separated hex bytes, spliced into the 09 02 reply.
     */
    private val vin = "WVWZZZ1KZ6W000001".toByteArray().joinToString(" ") { "%02X".format(it) }
    /**
     * A request missing from this table gets no reply. A list of two entries delivers both in
     * order, so a pending answer can precede the final one.
     */
    private val car = FakeObdCar { request ->
        when (request) {
            // PIDs 01 04 05 0B 0C 0D 0F 11 1C, then 20 -> map 20 lists 40 -> map 40 lists 42.
            "01 00" -> listOf("41 00 98 3A 80 11")
            "01 20" -> listOf("41 20 00 00 00 01")
            "01 40" -> listOf("41 40 40 00 00 00")
            "01 0C 0D" -> listOf("41 0C 1A F8 0D 32")
            "09 02" -> listOf("49 02 01 $vin")
            "03" -> listOf("43 02 01 71 21 87")
            "07" -> listOf("7F 07 11")
            "0A" -> listOf("4A 01 03 01")
            "04" -> listOf("7F 04 78", "44")
            "22 F1 87" -> listOf("7F 22 78", "62 F1 87 30 34 45")
            "22 F1 90" -> listOf("7F 22 31")
            else -> emptyList()
        }
    }

    private fun connect(): DiagnosticSession = runBlocking {
        // Discovery must return a session; null fails the test here.
        assertNotNull(ProtocolDiscovery(car, settings = ProtocolDetectionTiming(confirmationMs = 200)).discover(null, emptySet()))
    }

    @Test
    fun discoversIso15765AndTheSupportedPids(): Unit = runBlocking {
        val session = connect()
        // Exactly one connect happened, with the parameters FakeObdCar answers on.
        assertEquals(listOf(6, 0, 500_000), car.connects.single())
        assertEquals(setOf(0x7E8), session.snapshotSources().keys)

        var progress = DiscoverySnapshot()
        StandardPidDiscovery(session, PidCatalog, { progress = it }, {}, {}).run({ false }, { true }) {}
        // The map-request PIDs 20 and 40 are absent from the result; only data PIDs remain, ending
        // with 42 from the last map.
        assertEquals(setOf(0x01, 0x04, 0x05, 0x0B, 0x0C, 0x0D, 0x0F, 0x11, 0x1C, 0x42), session.pidMaps[0x7E8])
        assertEquals(DiscoveryState.COMPLETE, progress.state)
    }

    @Test
    fun readsLiveRpmAndSpeedInOneRequestAndTheVin() {
        val session = connect()
        // Both PIDs belong to the same ECU, so planning yields a single batch and one request, 01
        // 0C 0D.
        val batch = session.planReads(listOf(0x0C, 0x0D)).single()
        val reply = session.readDataValues(batch)
        // 1A F8 decodes to 1726 as in the catalog test, and 0x32 is 50.
        assertEquals(1726.0, PidCatalog2.decodeValue("0C", reply.values.getValue(0x0C)))
        assertEquals(50.0, PidCatalog2.decodeValue("0D", reply.values.getValue(0x0D)))
        assertEquals(0x7E8, session.ecuOf(0x0D))
        assertEquals("WVWZZZ1KZ6W000001", session.readVin())
    }

    @Test
    fun readsStoredPendingAndPermanentCodesAndClearsThem() {
        val session = connect()
        val stored = session.readDtcs(0x03)
        // In 43 02 01 71 21 87, the count of two is followed by P0171 and P2187, two bytes each.
        assertEquals(listOf("P0171", "P2187"), decodeDtcs(stored.replies.getValue(0x7E8)))
        // A refusal is a per-ECU status, not an empty code list.
        val pending = session.readDtcs(0x07)
        // The refusal 7F 07 11 becomes UNSUPPORTED for that ECU, and its code 0x11 is kept.
        assertEquals(PermanentDtcEcuStatus(EcuOutcome.UNSUPPORTED, nrc = 0x11), pending.ecuStatuses[0x7E8])
        assertEquals("NEGATIVE_RESPONSE", pending.diagnostics.result)
        // 4A 01 03 01 reads as one permanent code, P0301.
        assertEquals(listOf("P0301"), decodeDtcs(session.readDtcs(0x0A).replies.getValue(0x7E8)))
        // 7F 04 78 (response pending) is not the answer; the 44 after it is.
        assertEquals(setOf(0x7E8), session.clearDtcs().values.keys)
    }

    @Test
    fun didReadWaitsOutResponsePendingAndReportsARefusal() {
        val session = connect()
        val engine = DiagnosticAddress(0x7E0, 0x7E8)
        // The 7F 22 78 frame is skipped, and the value is the bytes after the DID echo in the 62
        // F1 87 reply.
        assertContentEquals(byteArrayOf(0x30, 0x34, 0x45), (session.readDid(engine, 0xF187, 1000) as Outcome.Value).data)
        // A refusal returns Negative with its code, not Timeout.
        assertEquals(Outcome.Negative(0x31), session.readDid(engine, 0xF190, 1000))
        // Three requests that get no frame back at all mean the bus is dead; any reply clears it.
        repeat(3) { assertEquals(Outcome.Timeout, session.readDid(DiagnosticAddress(0x7E1, 0x7E9), 0xF187, 50)) }
        // Three Timeout reads in a row from the silent address pair 7E1/7E9 set the dead flag.
        assertTrue(session.busDead())
        session.readDid(engine, 0xF190, 1000)
        // A refused read still received a frame, so the flag clears.
        assertFalse(session.busDead())
    }

    @Test
    fun rawCanModeHoldsObdRequests() {
        val session = connect()
        // Switching to raw CAN connects the adapter again, this time with the raw-CAN parameters.
        session.startRawCanListening(listOf(0x201, 0x300))
        assertEquals(listOf(5, 0, 500_000), car.connects.last())
        // While the session is in raw CAN mode, OBD requests throw CanModeException.
        assertFailsWith<CanModeException> { session.readVin() }
    }
}
