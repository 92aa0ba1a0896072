package com.talvitia.desktop.bridge

import com.talvitia.desktop.j2534.J2534Device
import com.talvitia.desktop.j2534.PassThruMsg
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals

class BridgeClientTest {
    /** An ISO 15765 message: the 4-byte CAN id, then the payload. */
    private fun message(vararg bytes: Int) = PassThruMsg().apply {
        ProtocolID = 6
        TxFlags = 0x40
        bytes.forEachIndexed { i, b -> Data[i] = b.toByte() }
        DataSize = bytes.size
    }

    @Test
    fun readsTheVinThroughTheBridgeStandIn() {
        val root = Path.of(System.getProperty("user.dir"))
        // The bridge stand-in is compiled against, and runs on, this JVM's class path.
        val build = ProcessBuilder("sh", root.resolve("stubs/build.sh").toString()).inheritIO()
        build.environment()["TXSD_CLASSPATH"] = System.getProperty("java.class.path")
        assertEquals(0, build.start().waitFor())
        System.setProperty("txsd.bridge.java", root.resolve("stubs/bridge/java").toString())
        System.setProperty("txsd.bridge.jar", root.resolve("stubs/bridge/BridgeStandIn.java").toString())
        val adapter = J2534Device(
            "TXSD J2534 stand-in", "TXSD stand-in", "TXSD-Standin",
            root.resolve("target/stubs/libpassthru.so").toString(), "64-bit", "?", listOf("CAN", "ISO15765"),
        )
        val client = BridgeClient.open(adapter, {}, true, { _, _ -> }, "bridge-test")
        try {
            client.setParameter(6, 0, 500_000)
            client.startFilter(3, message(0xFF, 0xFF, 0xFF, 0xFF), message(0, 0, 7, 0xE8), message(0, 0, 7, 0xE0))
            assertEquals(1, client.writeMessages(message(0, 0, 7, 0xDF, 0x09, 0x02), 100))
            val reply = client.readMessages(1, 1000).single().payloadBytes()
            // The CAN id 7E8 and 49 02 01 come before the 17 characters of the VIN.
            assertEquals("STUBJ2534PA000001", String(reply, 7, reply.size - 7, Charsets.US_ASCII))
        } finally {
            client.close()
            BridgeManager.shutdown()
        }
    }
}
