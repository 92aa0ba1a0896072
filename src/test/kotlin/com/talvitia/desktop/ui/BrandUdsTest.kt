/*
 * Compose UI tests of the manufacturer sources on the simulator, in English. The first runs the
 * VAG UDS scan from BrandUdsRow and checks the confirmed DIDs against the vehicle profile. It
 * picks two DIDs in the group builder, verifies they are read live and recorded, and checks that
 * the next connection's scan restores that pick. The second switches to TP2.0 and picks group 1 in
 * the builder. It checks live values and recording, then the group cache on disk. Both reuse
 * DiagnosticControllerTest's helpers and shut controllers down in finally.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.talvitia.desktop.bridge.ProtocolType
import com.talvitia.desktop.bridge.VehicleProfiles
import com.talvitia.desktop.cache2.PidDecoder
import com.talvitia.desktop.cache2.Tp20Cache
import com.talvitia.desktop.diagnostics.Manufacturer
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.storage.DataPaths
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.DiagnosticControllerTest
import com.talvitia.desktop.session.ScanPhase
import com.talvitia.desktop.session.Tp20Phase
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class BrandUdsTest {
    /**
     * Runs before each test, since every node lookup matches English labels.
     */
    @BeforeTest
    fun english() = LanguageManager.setLanguage(Language.EN)

    /** A CSV of the source shown has a column for each of the [count] values it reads, and rows with them. */
    private fun assertRecordsColumns(controller: DiagnosticController, count: Int) {
        controller.startRecordingAsync()
        DiagnosticControllerTest().waitUntil("recording") { controller.running.value }
        Thread.sleep(1_000)
        controller.stopRecording()
        val lines = Files.readAllLines(Path.of(checkNotNull(controller.csvPath.value)))
        // Line index 1 is the column line after the header. It holds one leading column plus one
        // per value, so a count of 2 expects 3 fields.
        assertEquals(count + 1, lines[1].split(',').size, lines[1])
        // At least one data row must have every value column filled. The leading field is skipped.
        assertTrue(lines.drop(2).any { row -> row.split(',').drop(1).all(String::isNotBlank) }, lines.take(4).toString())
    }

    @Test
    fun brandScanFindsTheSimulatedVagDidsAndThePickedOnesAreReadLiveAndKept() = runComposeUiTest {
        val controller = DiagnosticControllerTest().connectedSimulation()
        // Declared outside try so the second connection can compare its restored selection after
        // the first controller is shut down.
        val picked: List<String>
        try {
            setContent {
                Column {
                    BrandUdsRow(controller)
                    DashboardPanel(controller)
                }
            }
            // "Search again" when an earlier run left this vehicle's TP2.0 groups in the memory.
            onNode(hasText("Find") or hasText("Search again")).performClick()
            // The UDS scan, then the TP2.0 attempt that the simulated UDS ECU leaves unanswered.
            waitUntilExactlyOneExists(hasText("TP2.0: no answer"), 60_000)
            val confirmed = controller.brandScan.value.confirmed
            // Every DID the VAG profile requests, except 0xF187 and 0xF189, is expected to be
            // confirmed.
            val answered = VehicleProfiles.pidRequests(Manufacturer.VAG).keys.map { it.second }.toSet() - setOf(0xF187, 0xF189)
            // The fourth dot-separated field of each key is the DID in hex. For example,
            // "VAG.7E0R7E8.22.2004.IGN_ANGLE.V1" gives "2004", parsed as 0x2004.
            assertEquals(answered, confirmed.map { it.split('.')[3].toInt(16) }.toSet())
            onNodeWithText("Parameters found: ${confirmed.size}", substring = true).assertExists()
            assertEquals(Tp20Phase.NO_ANSWER, controller.tp20.value.phase)

            // Waits for the scan's recording to end before the source card is opened.
            waitUntil(timeoutMillis = 30_000) { !controller.recording.value }
            onNodeWithText("UDS VAG · ${confirmed.size}").performClick()
            // The builder of the UDS source offers the confirmed parameters.
            onNodeWithText("Edit groups").performClick()
            onNodeWithText("Clear").performClick()
            // Two of the rows in view; each shows its key before " · ".
            picked = onAllNodes(hasText(" · ", substring = true)).fetchSemanticsNodes()
                .flatMap { row -> row.config[SemanticsProperties.Text].map { it.text.substringBefore(" · ") } }
                .filter { it in confirmed }.distinct().take(2)
            assertEquals(2, picked.size)
            // Substring match because each row's text carries the key followed by " · " and more.
            picked.forEach { onNodeWithText(it, substring = true).performClick() }
            onNodeWithText("Apply").performClick()
            waitUntil(timeoutMillis = 30_000) { controller.sensorReadings.value.keys.containsAll(picked) }
            waitUntilExactlyOneExists(hasText("DIDs, up to", substring = true), 30_000)
            assertRecordsColumns(controller, picked.size)
        } finally {
            controller.shutdown()
        }
        // The pick is kept for this vehicle: the next connection's scan brings it back.
        val next = DiagnosticControllerTest().connectedSimulation()
        try {
            next.startScan(Manufacturer.VAG)
            waitUntil(timeoutMillis = 60_000) { next.brandScan.value.phase == ScanPhase.DONE }
            // The second scan must restore the same picked keys in the same order.
            waitUntil(timeoutMillis = 5_000) { next.brandSelection.value == picked }
        } finally {
            next.shutdown()
        }
    }

    @Test
    fun tp20GroupsArePickedInTheBuilderReadLiveAndKept() = runComposeUiTest {
        val controller = DiagnosticControllerTest().connectedSimulation()
        try {
            controller.setProtocol(ProtocolType.TP20)
            setContent { DashboardPanel(controller) }
            controller.startScan(Manufacturer.VAG)
            waitUntil(timeoutMillis = 60_000) {
                // Unlike the UDS test, TP2.0 must answer here, and the groups must not come from
                // memory.
                controller.tp20.value.phase == Tp20Phase.DONE && !controller.tp20.value.fromMemory && !controller.recording.value
            }
            onNodeWithText("VAG TP2.0", substring = true).performClick()
            onNodeWithText("Edit groups").performClick()
            onNodeWithText("Clear").performClick()
            // The builder's row, not a card of a group an earlier run kept.
            onNode(hasText("Group 001") and hasAnyAncestor(isDialog())).performClick()
            onNodeWithText("Apply").performClick()
            waitUntil(timeoutMillis = 30_000) { "KWP_001_1" in controller.sensorReadings.value }
            // The expected column count is the number of VALUE fields in group 1, so fields of
            // other kinds get no column.
            assertRecordsColumns(controller, checkNotNull(controller.tp20.value.data?.findGroup(1)).fields.count { it.kind == PidDecoder.Kind.VALUE })
            // Reads the TP2.0 group cache for this VIN from the shared cache directory. Apply must
            // have stored group 1 as the only selection.
            val memory = Tp20Cache(DataPaths.cacheDir.resolve("tp20-groups.json")).load(controller.vin.value)
            assertEquals(listOf(1), memory?.selected)
        } finally {
            controller.shutdown()
        }
    }
}
