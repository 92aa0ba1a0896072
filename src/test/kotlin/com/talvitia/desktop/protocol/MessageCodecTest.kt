/*
 * Round-trips a PassThruMsg through MessageCodec's line format. It also checks how status and
 * error lines parse into value pairs and J2534Exception codes.
 */
package com.talvitia.desktop.protocol

import com.talvitia.desktop.bridge.isTransient
import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MessageCodecTest {
    @Test
    fun messageSurvivesTheBridgeLine() {
        val msg = PassThruMsg().apply {
            // A negative Timestamp and a 7-byte payload, with DataSize set by hand, check that
            // signs and payload length survive the round trip.
            ProtocolID = 6; RxStatus = 0x100; TxFlags = 0x40; Timestamp = -5
            byteArrayOf(0, 0, 7, 0xE8.toByte(), 0x02, 0x01, 0x0C).copyInto(Data); DataSize = 7
        }
        val line = MessageCodec.serialize(msg)
        assertFalse(line.contains(' ') || line.contains(';'))
        val back = MessageCodec.deserialize(line)
        assertEquals(listOf(6, 0x100, 0x40, -5), listOf(back.ProtocolID, back.RxStatus, back.TxFlags, back.Timestamp))
        assertContentEquals(msg.payloadBytes(), back.payloadBytes())
        assertEquals(1 to 3, MessageCodec.parseStatus("OK 1 3"))
    }

    @Test
    fun errorLineKeepsItsJ2534Code() {
        val e = MessageCodec.parseError("ERR 8 cable unplugged") as J2534Exception
        assertEquals(8, e.code)
        assertTrue(e.message!!.contains("cable unplugged"))
        // isTransient accepts the code-8 error and rejects the code-7 one.
        assertTrue(isTransient(e))
        assertFalse(isTransient(MessageCodec.parseError("ERR 7 failed")))
        // An ERR line with no numeric code still parses to a J2534Exception, with code -1.
        assertEquals(-1, (MessageCodec.parseError("ERR no such command") as J2534Exception).code)
    }
}
