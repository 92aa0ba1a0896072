/*
 * Exercises the DTC tab wired to a DiagnosticController's state flows and to the demo analysis
 * repository. One test reads codes from the built-in simulation, saves them as a PDF whose text is
 * checked with PDFBox, and clears them after confirmation. The other tests use connectedToCar, a
 * controller set up by hand on a fake CAN car that answers a fixed table of OBD requests. They
 * check the freeze-frame and self-test tabs and how a refused Mode 0A read is reported. onPage
 * shuts each controller down even when a step fails.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talvitia.desktop.account.AccountState
import com.talvitia.desktop.diagnostics.FakeObdCar
import com.talvitia.desktop.diagnostics.ProtocolDetectionTiming
import com.talvitia.desktop.diagnostics.ProtocolDiscovery
import com.talvitia.desktop.dtc.CarCache
import com.talvitia.desktop.dtc.SyncConfig
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.settings.SettingsStore
import java.nio.file.Files
import kotlin.io.path.listDirectoryEntries
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

@OptIn(ExperimentalTestApi::class)
class DtcPageTest {
    /**
     * The page gets the demo analyses and a car cache in a new temporary file for each test
     * instance.
     */
    private val config = SyncConfig(DemoAnalyses, CarCache(Files.createTempFile("dtc-car", ".json")))

    /** The DTC page as App shows it. */
    @Composable
    private fun Page(controller: DiagnosticController) = DtcTab(
        Modifier.fillMaxSize(), controller.dtcItems.collectAsState().value, controller.modeStatuses.collectAsState().value,
        controller.operationInProgress.collectAsState().value, controller.connectionState.collectAsState().value, controller,
        controller.simulation, AccountState(), config, {},
    )

    /**
     * Matches substrings and allows several matches, waiting up to 30 s because the codes come
     * from a live session.
     */
    private fun ComposeUiTest.waitForText(text: String) =
        waitUntil(timeoutMillis = 30_000) { onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.clickWhenEnabled(text: String) {
        // Retries assertIsEnabled until it passes, since the button may exist before the
        // controller allows the operation.
        waitUntil(timeoutMillis = 30_000) { runCatching { onNodeWithText(text).assertIsEnabled() }.isSuccess }
        onNodeWithText(text).performClick()
    }

    /** Shows the page of [controller] and runs [steps] on it; the controller is shut down after. */
    private fun onPage(controller: DiagnosticController, steps: ComposeUiTest.() -> Unit) = runComposeUiTest {
        LanguageManager.setLanguage(Language.EN)
        try {
            setContent { Page(controller) }
            steps()
        } finally {
            controller.shutdown()
        }
    }

    @Test
    fun codesAreReadSavedAsPdfAndClearedAfterConfirmation() {
        val controller = DiagnosticController(SettingsStore(null)).apply { startSimulation() }
        onPage(controller) {
            waitForText("System Too Lean (Bank 1)")
            waitForText("System Too Lean at Idle (Bank 1)")
            // The automatic freeze-frame read finds the frame of P0171 only.
            waitForText("Freeze frame · ")

            Files.createDirectories(controller.reportDir)
            // Listing the PDFs before saving lets the new report be found as the single file the
            // save added.
            val before = controller.reportDir.listDirectoryEntries("*.pdf").toSet()
            clickWhenEnabled("Save report")
            onNodeWithText("Save PDF").performClick()
            waitForText("PDF saved: ")
            val pdf = (controller.reportDir.listDirectoryEntries("*.pdf") - before).single()
            val text = Loader.loadPDF(pdf.toFile()).use { PDFTextStripper().getText(it) }
            // The PDF text must contain both the stored and the pending code.
            assertTrue("P0171" in text && "P2187" in text, text)

            onNodeWithText("Clear").performClick()
            // The first Clear opens the confirmation; the second is the button of the same name
            // inside the dialog.
            onNode(hasText("Clear") and hasAnyAncestor(isDialog())).performClick()
            waitForText("No codes found")
            // The controller's own list must be empty too, not only the page.
            assertTrue(controller.dtcItems.value.isEmpty())
        }
    }

    /** A CAN car with one ECU holding P0171 and its freeze frame, that refuses Mode 0A. */
    private fun connectedToCar(): DiagnosticController {
        // Requests not in the table get no lines back, except other Mode 02 requests, which are
        // refused. The 0A request gets a negative response, the refusal the permanent-code test
        // checks.
        val car = FakeObdCar { request ->
            when (request) {
                "01 00" -> listOf("41 00 80 00 00 00")
                "01 01" -> listOf("41 01 81 07 65 00")
                "03" -> listOf("43 01 01 71")
                "07" -> listOf("47 00")
                "0A" -> listOf("7F 0A 11")
                "02 02 00" -> listOf("42 02 00 01 71")
                "02 00 00" -> listOf("42 00 00 00 10 00 00")
                "02 0C 00" -> listOf("42 0C 00 1A F8")
                "06 00" -> listOf("46 00 80 00 00 00")
                "06 01" -> listOf("46 01 01 0A 09 9B 0C CF 10 02")
                else -> if (request.startsWith("02 ")) listOf("7F 02 12") else emptyList()
            }
        }
        val controller = DiagnosticController(SettingsStore(null))
        // Protocol discovery runs on the fake car with a 200 ms confirmation time, and its session
        // is put in place directly. The ECU list, active ECU and connection state are then set by
        // hand, as no connection flow runs.
        controller.activeSession = runBlocking {
            ProtocolDiscovery(car, settings = ProtocolDetectionTiming(confirmationMs = 200)).discover(null, emptySet())
        }
        controller.detectedEcus.value = listOf(0x7E8)
        controller.activeEcu.value = 0x7E8
        controller.connectionState.value = ConnectionState.Connected
        return controller
    }

    @Test
    fun freezeFrameAndMonitorTestsAreReadOnTheirTabs() = onPage(connectedToCar()) {
        onNodeWithText("Scan").performClick()
        waitForText("System Too Lean (Bank 1)")
        onNodeWithText("Advanced: frame selection").performClick()
        // The frame list must name ECU 7E8, frame 0 and P0171. Its parameters must include PID 0C,
        // the only Mode 02 PID besides 00 and 02 that the car answers.
        waitForText("ECU 7E8 · frame 0 · DTC P0171")
        waitForText("PID 0C")

        onNodeWithText("Self-tests").performClick()
        // Self-tests are read with their own button, from the car's Mode 06 answers.
        clickWhenEnabled("Read self-tests")
        // The oxygen-sensor test reads lean: below its lower limit.
        waitForText("ECU 7E8 · MID 01 · TID 01")
        onNodeWithText("Out of limits").assertExists()
    }

    @Test
    fun refusedPermanentCodesReadAsUnsupportedNotAsAnError() = onPage(connectedToCar()) {
        onNodeWithText("Scan").performClick()
        // The summary lists the services that were read and marks 0A as unsupported by the ECU.
        waitForText("Read: 03 stored, 07 pending. 0A permanent — not supported by the ECU")
        onNodeWithText("Permanent · ECU 7E8: The ECU reported: service not supported").assertExists()
        onNodeWithText("OBD status · ECU 7E8: MIL lamp on, confirmed DTCs per PID 01: 1").assertExists()
        // A refused Mode 0A read alone must not mark the scan incomplete.
        assertTrue(onAllNodesWithText("Incomplete scan", substring = true).fetchSemanticsNodes().isEmpty())
    }
}
