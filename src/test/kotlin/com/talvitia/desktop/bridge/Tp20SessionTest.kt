/*
 * Drives a simulated TP2.0 ECU frame by frame: Tp20Session wraps a VehicleSimulator switched to
 * the TP20 protocol, and each handleFrame call returns the frames the ECU sends back. The test
 * checks the channel-opening exchange first and then one request.
 */
package com.talvitia.desktop.bridge

import com.talvitia.desktop.cache2.Tp20Frame
import kotlin.test.Test
import kotlin.test.assertEquals

class Tp20SessionTest {
    @Test
    fun simulatedEcuOpensTheChannelAndAnswersARequest() {
        val ecu = Tp20Session(VehicleSimulator().apply { protocol = ProtocolType.TP20 })
        assertEquals(
            listOf(Tp20Frame(0x201, listOf(0x00, 0xD0, 0x00, 0x03, 0x40, 0x07, 0x01))),
            ecu.handleFrame(Tp20Frame(0x200, listOf(0x01, 0xC0, 0x00, 0x10, 0x00, 0x03, 0x01))),
        )
        // The reply to this frame is not checked; only the request that follows is compared.
        ecu.handleFrame(Tp20Frame(0x740, listOf(0xA0, 0x0F, 0x8A, 0xFF, 0x32, 0xFF)))
        assertEquals(
            listOf(Tp20Frame(0x300, listOf(0xB1)), Tp20Frame(0x300, listOf(0x10, 0x00, 0x02, 0x50, 0x89))),
            ecu.handleFrame(Tp20Frame(0x740, listOf(0x10, 0x00, 0x02, 0x10, 0x89))),
        )
    }
}
