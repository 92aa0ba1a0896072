/*
 * Tests the manufacturer-specific paths of DiagnosticController on the simulator. The first runs a
 * VAG TP2.0 scan and checks that group 1 tracks the simulated engine speed. The second checks that
 * ScanMemory persists confirmed parameter keys per VIN and manufacturer. The polling and
 * connection helpers come from a DiagnosticControllerTest instance.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.bridge.DrivePhase
import com.talvitia.desktop.bridge.ProtocolType
import com.talvitia.desktop.diagnostics.Manufacturer
import java.nio.file.Path
import kotlin.math.abs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class ManufacturerLiveTest {
    // The simulation helpers of the controller's own test.
    private val simulation = DiagnosticControllerTest()

    private fun waitUntil(name: String, condition: () -> Boolean) = simulation.waitUntil(name, condition)

    private fun connectedSimulation() = simulation.connectedSimulation()

    /** Waits until the UDS and then the TP2.0 scan are over and the adapter has left raw CAN. */
    private fun DiagnosticController.awaitScan() = waitUntil("scan") {
        // The wait also needs fromMemory and recording to be false, so neither a result loaded
        // from memory nor a scan still recording ends it.
        brandScan.value.phase == ScanPhase.DONE && !tp20.value.fromMemory && !recording.value &&
            tp20.value.phase in setOf(Tp20Phase.DONE, Tp20Phase.NO_ANSWER)
    }

    @Test
    fun tp20GroupOneFollowsTheSimulatedEngine() {
        val controller = connectedSimulation()
        try {
            controller.setProtocol(ProtocolType.TP20)
            controller.updateSession { it.setMode(DrivePhase.Idle) }
            controller.startScan(Manufacturer.VAG)
            controller.awaitScan()
            val groups = checkNotNull(controller.tp20.value.data).groups.map { it.number }
            assertTrue(1 in groups && controller.tp20.value.running, "groups $groups")
            controller.selectGroups(listOf(1))
            controller.switchMode(ProtocolKind.TP20)
            // Field 1 of group 1 is the engine speed, in steps of 40 rpm.
            fun follows(low: Double) = controller.sensorReadings.value["KWP_001_1"]
                ?.let { it > low && abs(it - controller.simContext.snapshot().rpm) <= 60.0 } == true
            waitUntil("idle speed in group 1") { follows(500.0) }
            controller.updateSession { it.setMode(DrivePhase.PowerReady) }
            // After the switch to PowerReady, the reading must rise above 1300 and still track the
            // simulator.
            waitUntil("the new speed in group 1") { follows(1_300.0) }
            assertTrue(controller.recording.value)
        } finally {
            controller.shutdown()
        }
    }

    @Test
    fun scanMemoryGivesBackTheSameVehiclesParameters(@TempDir dir: Path) {
        val keys = setOf("VAG.7E0R7E8.22.2004.IGN_ANGLE.V1", "VAG.710R77A.22.2A07.V.V1")
        ScanMemory(dir.resolve("brand.properties")).save("WVWZZZ1JZXW000001", Manufacturer.VAG, keys)
        val memory = ScanMemory(dir.resolve("brand.properties"))
        assertEquals(keys, memory.load("WVWZZZ1JZXW000001", Manufacturer.VAG))
        // A different VIN or a different manufacturer gives an empty set, not the saved keys.
        assertEquals(emptySet(), memory.load("WVWZZZ1JZXW000002", Manufacturer.VAG))
        assertEquals(emptySet(), memory.load("WVWZZZ1JZXW000001", Manufacturer.BMW))
    }
}
