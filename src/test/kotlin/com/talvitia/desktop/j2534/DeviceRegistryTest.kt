package com.talvitia.desktop.j2534

import java.nio.file.Files
import java.nio.file.Path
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

    @Test
    fun listsTheStandInAdapter() {
        // The registry stand-in (on jna.library.path, set in the pom) serves target/stubs/registry.txt.
        assertEquals(0, ProcessBuilder("sh", "stubs/build.sh").inheritIO().start().waitFor())
        val (adapter, driver32) = DeviceRegistry.listDevices()
        val library = Path.of("target/stubs/libpassthru.so").toAbsolutePath().toString()
        // J1850VPW is registered as 0, so only the values set to 1 count as protocols.
        assertEquals(
            listOf("TXSD J2534 stand-in", "TXSD stand-in", library, "64-bit", "?", "[CAN, ISO15765]"),
            listOf(adapter.name, adapter.vendor, adapter.dllPath, adapter.view, adapter.dllBitness, adapter.protocols.toString()),
        )
        // The 32-bit view comes second; its StandInLibrary string is not a protocol.
        assertEquals(listOf("32-bit", "x86", "[CAN, ISO15765]"), listOf(driver32.view, driver32.dllBitness, driver32.protocols.toString()))
    }
}
