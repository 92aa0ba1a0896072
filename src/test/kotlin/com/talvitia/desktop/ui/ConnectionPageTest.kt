/*
 * Checks the connection page and its notice against a real DiagnosticController in three cases: a
 * simulated session started from the page, a simulated ECU that falls silent and is then
 * reconnected through Retry, and a J2534 adapter found after running a build script. The tests
 * poll the controller's state flows, either with waitFor or with the Compose wait helpers. Every
 * test shuts its controller down in a finally block, so a failed assertion does not leave a
 * session running.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.talvitia.desktop.bridge.VehicleProfiles
import com.talvitia.desktop.diagnostics.Manufacturer
import com.talvitia.desktop.j2534.J2534Device
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.NoticeKind
import com.talvitia.desktop.settings.SettingsStore
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class ConnectionPageTest {
    @BeforeTest
    fun english() = LanguageManager.setLanguage(Language.EN)

    /**
     * Polls condition every 50 ms on the calling thread until it holds. Once the nanoTime deadline
     * has passed, check throws an IllegalStateException naming the wait, for example "Timed out:
     * connected" after the default 30 s.
     */
    private fun waitFor(name: String, seconds: Long = 30, condition: () -> Boolean) {
        val deadline = System.nanoTime() + seconds * 1_000_000_000L
        while (!condition()) {
            check(System.nanoTime() < deadline) { "Timed out: $name" }
            Thread.sleep(50)
        }
    }

    @Test
    fun simulationStartsFromThePageShowsTheVehicleAndDisconnects() = runComposeUiTest {
        val controller = DiagnosticController(SettingsStore(null))
        try {
            setContent {
                // The simulation panel joins the page only while the demo flow is true, so its
                // controls appear once simulation starts.
                val demo by controller.demo.collectAsState()
                Box {
                    ConnectionPage(controller)
                    if (demo) SimulationPanel(controller)
                }
            }
            onNodeWithText("Simulation mode").performClick()
            waitUntilExactlyOneExists(hasText("Simulation session active"), 30_000)
            // The VIN shown must be the one the simulator's VAG profile gives, and the protocol
            // name must be the one the controller reports after connecting.
            onNodeWithText(VehicleProfiles.vinFor(Manufacturer.VAG)).assertExists()
            onNodeWithText(checkNotNull(controller.protocolName.value)).assertExists()

            // The simulation panel: a steady cruise shows in the values; pause stops the motion.
            onNodeWithText("Full cycle ▾").performClick()
            onNodeWithText("Steady cruise").performClick()
            // Both fragments must be in one node, and the 5 s wait covers the change from the full
            // cycle to the steady cruise.
            waitUntilExactlyOneExists(hasText("km/h · ", substring = true) and hasText("gear 3", substring = true), 5_000)
            onNodeWithText("Pause", substring = true).performClick()
            waitUntilExactlyOneExists(hasText("Play", substring = true), 5_000)
            onNodeWithText("Disconnect").performClick()
            waitUntilExactlyOneExists(hasText("Vehicle data will appear after connecting"), 5_000)
            // Besides the placeholder text, the controller's own state must be back to
            // Disconnected.
            assertEquals(ConnectionState.Disconnected, controller.connectionState.value)
        } finally {
            controller.shutdown()
        }
    }

    @Test
    fun lostConnectionRaisesTheNoticeAndRetryReconnects() {
        val controller = DiagnosticController(SettingsStore(null))
        try {
            // No UI is needed until the retry step, so the session is started directly on the
            // controller.
            controller.startSimulation()
            waitFor("connected") { controller.connectionState.value == ConnectionState.Connected }
            // The simulated ECU goes silent: the live loop loses it, and no recovery attempt finds it.
            controller.updateSession { it.noEcuResponse = true }
            // Recovery first raises a Reconnecting notice and only later settles on Failed. The
            // 120 s limit leaves room for the whole run of recovery attempts.
            waitFor("notice") { controller.state.value?.kind == NoticeKind.Reconnecting }
            waitFor("recovery", 120) { controller.state.value?.kind == NoticeKind.Failed }
            assertEquals(ConnectionState.Failed, controller.connectionState.value)
            // The ECU answers again before Retry is pressed, so the retry can succeed.
            controller.updateSession { it.noEcuResponse = false }
            runComposeUiTest {
                // Only the notice is composed; its Retry button must reconnect and remove the
                // failure message.
                setContent { ConnectionNotification(controller) }
                onNodeWithText("Retry").performClick()
                waitFor("reconnected") { controller.connectionState.value == ConnectionState.Connected }
                onNodeWithText("Could not restore the connection").assertDoesNotExist()
            }
        } finally {
            controller.shutdown()
        }
    }

    @Test
    fun connectsToTheStandInAdapterAndReportsAdapterChecks() {
        // The script must exit with 0. refreshDevices then has to find and select an adapter, or
        // checkNotNull fails.
        assertEquals(0, ProcessBuilder("sh", "stubs/build.sh").inheritIO().start().waitFor())
        val controller = DiagnosticController(SettingsStore(null))
        try {
            controller.refreshDevices()
            val adapter = checkNotNull(controller.selectedDevice.value)
            controller.connect(adapter)
            waitFor("connected") { controller.connectionState.value == ConnectionState.Connected }
            // The VIN must equal this fixed value read through the adapter.
            assertEquals("STUBJ2534PA000001", controller.vin.value)
            controller.disconnect()

            // The adapter check runs after disconnect, and its result is read from the step text,
            // which must end with the measured voltage.
            controller.checkAdapter(adapter)
            waitFor("check") { controller.connectionStep.value?.endsWith("12.6 V") == true }
            // A driver that does not load is reported as the step, not thrown.
            controller.checkAdapter(adapter.copy(dllPath = "/nonexistent/libpassthru.so"))
            waitFor("failed check") { controller.connectionStep.value?.startsWith("The adapter does not answer") == true }
            // A failed check must leave the controller Disconnected, not Failed.
            assertEquals(ConnectionState.Disconnected, controller.connectionState.value)
        } finally {
            controller.shutdown()
        }
    }
}
