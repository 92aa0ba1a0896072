package com.talvitia.desktop.bridge

import com.talvitia.desktop.session.ConnectionDiagnostics
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.settings.SettingsStore
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse

class BridgeClientTest {
    @Test
    fun theIsolated32BitAdapterConnectsThroughTheBridgeStandIn() {
        val root = Path.of(System.getProperty("user.dir"))
        // The bridge stand-in is compiled against, and runs on, this JVM's class path.
        val build = ProcessBuilder("sh", root.resolve("stubs/build.sh").toString()).inheritIO()
        build.environment()["TXSD_CLASSPATH"] = System.getProperty("java.class.path")
        assertEquals(0, build.start().waitFor())
        System.setProperty("txsd.bridge.java", root.resolve("stubs/bridge/java").toString())
        System.setProperty("txsd.bridge.jar", root.resolve("stubs/bridge/BridgeStandIn.java").toString())
        val controller = DiagnosticController(SettingsStore(null))
        try {
            controller.refreshDevices()
            // The registry lists it in the 32-bit view; its PE header says x86, which this JVM can't
            // load, so only the bridge stand-in (serving it with libpassthru.so) can read the VIN.
            val adapter = controller.devices.value.single { it.key == "TXSD-Standin32" }
            assertEquals(listOf("32-bit", "x86"), listOf(adapter.view, adapter.dllBitness))
            assertFalse(adapter.isCompatible)
            controller.setDiagnosticMode(ConnectionDiagnostics(isolatedBridge = true))
            controller.connect(adapter)
            val deadline = System.nanoTime() + 30_000_000_000L
            while (controller.connectionState.value != ConnectionState.Connected) {
                check(System.nanoTime() < deadline) { "Timed out: ${controller.connectionStep.value}" }
                Thread.sleep(50)
            }
            assertEquals("STUBJ2534PA000001", controller.vin.value)
            controller.disconnect()
        } finally {
            controller.shutdown()
        }
    }
}
