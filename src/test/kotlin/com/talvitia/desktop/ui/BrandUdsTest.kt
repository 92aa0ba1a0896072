package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.talvitia.desktop.bridge.VehicleProfiles
import com.talvitia.desktop.diagnostics.Manufacturer
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.session.DiagnosticControllerTest
import com.talvitia.desktop.session.Tp20Phase
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

@OptIn(ExperimentalTestApi::class)
class BrandUdsTest {
    @BeforeTest
    fun english() = LanguageManager.setLanguage(Language.EN)

    @Test
    fun brandScanFindsTheSimulatedVagDidsAndShowsThemLive() = runComposeUiTest {
        val controller = DiagnosticControllerTest().connectedSimulation()
        try {
            setContent {
                Column {
                    BrandUdsRow(controller)
                    LiveSourceSwitch(controller, csvRecordingLocked = false)
                    BrandLiveStrip(controller.candidatesFlow.collectAsState().value, polling = true)
                }
            }
            // "Search again" when an earlier run left this vehicle's TP2.0 groups in the memory.
            onNode(hasText("Find") or hasText("Search again")).performClick()
            // The UDS scan, then the TP2.0 attempt that the simulated UDS ECU leaves unanswered.
            waitUntilExactlyOneExists(hasText("TP2.0: no answer"), 60_000)
            val confirmed = controller.candidatesFlow.value.confirmed
            val answered = VehicleProfiles.pidRequests(Manufacturer.VAG).keys.map { it.second }.toSet() - setOf(0xF187, 0xF189)
            assertEquals(answered, confirmed.map { it.split('.')[3].toInt(16) }.toSet())
            onNodeWithText("Parameters found: ${confirmed.size}", substring = true).assertExists()
            assertEquals(Tp20Phase.NO_ANSWER, controller.tp20.value.phase)

            controller.pending.value = false
            controller.selectedDevices.value = confirmed
            waitUntil(timeoutMillis = 30_000) { !controller.recording.value }
            onNodeWithText("UDS VAG · ${confirmed.size}").performClick()
            waitUntilExactlyOneExists(hasText("DIDs, up to", substring = true), 30_000)
            assertEquals(confirmed, controller.sensorReadings.value.keys.intersect(confirmed))
        } finally {
            controller.shutdown()
        }
    }
}
