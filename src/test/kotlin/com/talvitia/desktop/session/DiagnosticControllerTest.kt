/*
 * End-to-end tests of DiagnosticController in simulation mode. Each builds a controller with
 * SettingsStore(null) and polls its state flows until conditions hold. The two helpers are
 * internal so the other session and UI tests reuse them. Every test shuts its controller down in
 * finally. The tests cover recording and report export, cancelling a freeze-frame read, restarting
 * after a failed simulated start, and the discovery search pausing while a CSV records.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiscoveryState
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.settings.SettingsStore
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader

class DiagnosticControllerTest {
    /**
     * Polls every 50 ms and returns as soon as the condition is true, even on the first check.
     * After 30 s, check throws IllegalStateException naming the wait.
     */
    internal fun waitUntil(name: String, condition: () -> Boolean) {
        val deadline = System.nanoTime() + 30_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Timed out: $name" }
            Thread.sleep(50)
        }
    }

    /**
     * Starts the simulation and blocks until the state is Connected. The caller owns the returned
     * controller and must call shutdown.
     */
    internal fun connectedSimulation(): DiagnosticController {
        val controller = DiagnosticController(settingsStore = SettingsStore(null))
        controller.startSimulation()
        waitUntil("connected") { controller.connectionState.value == ConnectionState.Connected }
        return controller
    }

    @Test
    fun simulationRunsEndToEndAsTheSelfTestDrivesIt() {
        val controller = connectedSimulation()
        try {
            assertFalse(controller.lastMessage.value.isNullOrBlank())
            waitUntil("live values") { controller.sensorReadings.value.isNotEmpty() }
            controller.startRecordingAsync()
            waitUntil("recording") { controller.running.value }
            // One second of recording so the CSV holds more than three lines, as asserted next.
            Thread.sleep(1_000)
            controller.stopRecording()
            val csv = Path.of(checkNotNull(controller.csvPath.value))
            assertTrue(Files.readAllLines(csv).size > 3)

            val report = checkNotNull(controller.buildReport())
            // The simulator's stored sample codes, with the VIN the simulated ECU reports.
            assertTrue("P0171" in report.codes && report.vin?.length == 17)
            Loader.loadPDF(controller.saveReport(report).toFile()).use { assertTrue(it.numberOfPages >= 1) }
        } finally {
            controller.shutdown()
        }
        // Read after shutdown. Every session-log line must decode from Base64 to at least 28
        // bytes, the same minimum SessionFilesTest checks for encrypted lines.
        val lines = Files.readAllLines(Path.of(checkNotNull(controller.logPath.value)))
        assertTrue(lines.isNotEmpty() && lines.all { Base64.getDecoder().decode(it).size >= 28 })
        assertTrue(controller.messages.value.all { Base64.getDecoder().decode(it).size >= 28 })
    }

    @Test
    fun cancelledFreezeFrameReadKeepsItsStateAndSaysSo() {
        val controller = connectedSimulation()
        try {
            // The automatic read after the DTC read is replaced by this one; a silent ECU keeps it
            // waiting on its requests.
            waitUntil("automatic read") { controller.freezeData.value.reading }
            // noEcuResponse makes the simulated ECU silent, so the manual freeze-frame request
            // stays pending until it is cancelled.
            controller.updateSession { it.noEcuResponse = true }
            controller.requestFreezeFrame(0)
            controller.cancelDiagnosticRead()
            waitUntil("cancelled") { !controller.freezeData.value.reading }
            assertEquals(
                localize("Чтение отменено; полученные данные сохранены", "Reading cancelled; the received data is kept"),
                controller.freezeData.value.notice,
            )
            // Cancelling also stops the diagnostic reader, not only the freeze-frame state.
            assertFalse(controller.diagnosticReader.value!!.running)
        } finally {
            controller.shutdown()
        }
    }

    @Test
    fun simulationStartsAgainAfterAFailedSimulatedStart() {
        val controller = DiagnosticController(settingsStore = SettingsStore(null))
        try {
            // With the ECU silent, the start is expected to end in Failed rather than wait
            // forever.
            controller.updateSession { it.noEcuResponse = true }
            controller.startSimulation()
            waitUntil("failed") { controller.connectionState.value == ConnectionState.Failed }
            // Simulation mode is offered again, and the adapter is no longer the simulator.
            assertFalse(controller.demo.value)
            controller.updateSession { it.noEcuResponse = false }
            controller.startSimulation()
            waitUntil("connected") { controller.connectionState.value == ConnectionState.Connected }
        } finally {
            controller.shutdown()
        }
    }

    @Test
    fun fullSearchBesideLiveCardsPausesForCsvResumesAndFindsWhatTheMapsLeftOut() {
        val controller = connectedSimulation()
        val progress = controller.discoveryProgress
        try {
            // The quick pass leaves the catalog PIDs the maps lack for the full search.
            waitUntil("quick pass") { progress.value.state == DiscoveryState.COMPLETE }
            // Number of PIDs the quick pass deferred. The full search is later expected to check
            // exactly this many.
            val deferred = progress.value.deferred
            assertTrue(deferred > 0)
            controller.setLiveSelection(listOf("0C", "0D"))
            waitUntil("live values") { controller.sensorReadings.value.isNotEmpty() }

            controller.runSearchStep()
            waitUntil("first probes") { progress.value.fullSearch && progress.value.checked > 0 }
            // Interrupting after the first probes leaves a partial checked count, which must not
            // move while recording runs.
            controller.cancelStandardSearch()
            waitUntil("stopped") { progress.value.state == DiscoveryState.INTERRUPTED }
            val stopped = progress.value.checked
            controller.startRecordingAsync()
            waitUntil("recording") { controller.running.value }
            controller.runSearchStep()
            Thread.sleep(1_500)
            // While the CSV records, the resumed search reports RUNNING, but its checked count has
            // not moved in 1.5 s, so its probes are paused.
            assertEquals(DiscoveryState.RUNNING to stopped, progress.value.state to progress.value.checked)
            controller.stopRecording()
            waitUntil("full search") { progress.value.state == DiscoveryState.COMPLETE }
            // Once recording stops, the search finishes with total and checked both equal to the
            // deferred count.
            assertEquals(deferred to deferred, progress.value.total to progress.value.checked)
            // The simulated ECU answers relative throttle (45), which its maps leave out.
            assertTrue(0x45 in controller.supportedPids.value)
        } finally {
            controller.shutdown()
        }
    }
}
