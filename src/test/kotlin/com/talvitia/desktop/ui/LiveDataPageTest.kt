/*
 * Checks the Live Data page on the simulator, a parameter builder dialog on its own, and the card
 * alert evaluator without any UI. simulatedPage starts a simulation, shows the dashboard, waits
 * for a connected session with PID discovery finished, runs the test body and always shuts the
 * controller down. The page test picks two parameters, watches their cards change, raises and
 * clears an alert, and records a CSV that the log library must list. The evaluator test traces one
 * alert through its rising edge, dead band and reset.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import androidx.compose.ui.test.waitUntilDoesNotExist
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.talvitia.desktop.cache.AlertState
import com.talvitia.desktop.cache.CardAlert
import com.talvitia.desktop.cache.CardBound
import com.talvitia.desktop.cache.CardEvaluator
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.settings.SettingsStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class LiveDataPageTest {
    @BeforeTest
    fun english() = LanguageManager.setLanguage(Language.EN)

    /** The Live Data page on a controller connected to the simulator, once the PID maps are read. */
    private fun ComposeUiTest.simulatedPage(test: ComposeUiTest.(DiagnosticController) -> Unit) {
        val controller = DiagnosticController(SettingsStore(null))
        controller.startSimulation()
        try {
            setContent { DashboardPanel(controller) }
            // Both conditions are needed, since a connected session may still be reading its PID
            // maps.
            waitUntil(timeoutMillis = 30_000) {
                controller.connectionState.value == ConnectionState.Connected && controller.discoveryProgress.value.isTerminal
            }
            test(controller)
        } finally {
            controller.shutdown()
        }
    }

    // The card grid measures each card in a pass of its own, so only the placed copy counts.
    private fun ComposeUiTest.cardText(title: String): String =
        onAllNodes(hasText(title)).fetchSemanticsNodes().single { it.layoutInfo.isPlaced }.config[SemanticsProperties.Text].joinToString(" ")

    @Test
    fun searchPickTwoWatchTheirCardsAndRecordThem() = runComposeUiTest {
        simulatedPage { controller ->
            // The search read the simulator's PID maps: engine load is offered, though not shown.
            onNodeWithText("More can be found", substring = true).performClick()
            onNodeWithText("Standard PIDs").assertExists()
            onNodeWithText("Minimize").performClick()
            onNodeWithText("Edit groups").performClick()
            onNodeWithText("Clear").performClick()
            onNodeWithText("Engine Load").performClick()
            // The RPM entry must be the clickable one, as its title may also appear elsewhere.
            onNode(hasText("Engine RPM") and hasClickAction()).performClick()
            onNodeWithText("Apply").performClick()

            // After Apply only the chosen PIDs are read, keys 04 and 0C, so the speed card
            // disappears.
            waitUntil(timeoutMillis = 10_000) { controller.sensorReadings.value.keys == setOf("04", "0C") }
            onNodeWithText("Vehicle Speed").assertDoesNotExist()
            val first = cardText("Engine RPM")
            // A change in the RPM card text shows that readings keep arriving.
            waitUntil(timeoutMillis = 10_000) { cardText("Engine RPM") != first }

            // An alert above 0 rpm fires at once, and the card says so until the card is reset.
            controller.updateCardSettings("0C") { it.copy(alert = CardAlert(enabled = true, above = CardBound(true, 0.0))) }
            waitUntilAtLeastOneExists(hasText("alert"), 5_000)
            // Resetting to DEFAULT drops the alert, and its text must disappear.
            controller.updateCardSettings("0C") { LiveCardSettings.DEFAULT }
            waitUntilDoesNotExist(hasText("alert"), 5_000)

            onNodeWithText("Record CSV").performClick()
            waitUntil(timeoutMillis = 5_000) { controller.running.value }
            // Recording runs for 1.5 s so the file gets rows before it is stopped.
            Thread.sleep(1_500)
            onNodeWithText("Stop recording").performClick()
            waitUntil(timeoutMillis = 5_000) { !controller.running.value }
            val path = Path.of(checkNotNull(controller.csvPath.value))
            // The recorded file must appear in the log library under the same file name with two
            // parameters, and some line of the CSV must name both.
            val log = controller.logLibrary.state.value.logs.single { it.fileName == path.fileName.toString() }
            val csv = Files.readAllLines(path)
            assertTrue(log.parameterCount == 2 && csv.any { "Engine RPM" in it && "Engine Load" in it }, csv.take(3).toString())
        }
    }

    @Test
    fun fullSearchStopsAndResumes() = runComposeUiTest {
        simulatedPage {
            onNodeWithText("More can be found", substring = true).performClick()
            onNodeWithText("Full parameter search").performClick()
            waitUntilExactlyOneExists(hasText("Stop search"), 5_000)
            onNodeWithText("Stop search").performClick()
            waitUntilExactlyOneExists(hasText("Resume search"), 5_000)
            onNodeWithText("Resume search").performClick()
            waitUntilExactlyOneExists(hasText("Stop search"), 5_000)
        }
    }

    @Test
    fun builderStopsAddingAtItsLimit() = runComposeUiTest {
        // Three items in one group, while the dialog is given a limit of 2.
        val items = listOf("0C" to "Engine RPM", "0D" to "Vehicle speed", "05" to "Coolant").map { (key, title) ->
            BuilderItem(key, title, null, "engine", Color.Green)
        }
        var applied: List<String>? = null
        setContent {
            ParameterBuilderDialog("Parameters", "Find", items, listOf(BuilderGroup("engine", "Engine")), emptyList(), 2,
                { "" }, emptyList(), { item, query -> query in item.title }, { applied = it }, {})
        }
        // All three are clicked; the third is not added once the limit is reached, which shows as
        // 2 / 2.
        items.forEach { onNodeWithText(it.title).performClick() }
        onNodeWithText("2 / 2").assertExists()
        onNodeWithText("Apply").performClick()
        // Apply returns the picked keys in click order.
        assertEquals(listOf("0C", "0D"), applied)
    }

    @Test
    fun alertSoundsOnlyOnItsRisingEdge() {
        // The evaluator keeps alert state between calls, so each tick depends on the ticks before
        // it.
        val evaluator = CardEvaluator()
        val cards = mapOf("0C" to LiveCardSettings(alert = CardAlert(enabled = true, above = CardBound(true, 3000.0), sound = true)))
        fun tick(rpm: Double) = evaluator.evaluate(mapOf("0C" to rpm), mapOf("0C" to "rpm"), cards)
        // 2000 is below the 3000 bound, 3100 crosses it and sounds, and 3200 stays above it
        // without a new sound.
        assertEquals(listOf(false, true, false), listOf(2000.0, 3100.0, 3200.0).map { tick(it).playSound })
        // Inside the 100 rpm dead band the alert holds without a sound; below it, it resets.
        assertEquals(AlertState.HOLDING, tick(2950.0).states["0C"])
        // 2850 is more than 100 rpm below the bound, so the alert resets without a sound.
        assertNotEquals(true, tick(2850.0).playSound)
        // After the reset, 3050 crosses the bound again and sounds again.
        assertTrue(tick(3050.0).playSound)
    }
}
