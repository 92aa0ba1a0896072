package com.talvitia.desktop.j2534

import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals

class DeviceRegistryTest {
    @Test
    fun architectureComesFromThePeHeader() {
        val dll = Files.createTempFile("driver", ".dll")
        // PE offset 0x40 at 0x3C; the machine field follows "PE\0\0".
        val pe = ByteArray(0x48).apply {
            this[0x3C] = 0x40
            "PE".toByteArray().copyInto(this, 0x40)
            this[0x44] = 0x4C; this[0x45] = 0x01
        }
        Files.write(dll, pe)
        assertEquals("x86", DeviceRegistry.readArchitecture(dll.toString()))
        Files.write(dll, ByteArray(0x20))
        assertEquals("?", DeviceRegistry.readArchitecture(dll.toString()))
        Files.delete(dll)
    }
}
