/*
 * Checks the log viewer on CSV logs written into a JUnit temporary directory and opened through
 * LogLibrary. open writes one 300-row log whose first line carries VIN and CALID, opens the
 * library and shows the viewer, then waits for its Parameters section. The tests cover the table
 * and graph with zoom, bar dragging and hover values, then switching between two logs by VIN, a
 * malformed row with its warning, and the time filter. The library is kept in a field so close can
 * release it after each test; close also sets the language to Russian.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performMouseInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.log.LogLibrary
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The log viewer on a saved log of three columns (Alpha = i, Beta = 2i + 1, Gamma = i % 10 at 0.5 i s). */
@OptIn(ExperimentalTestApi::class)
class LogViewerTest {
    @TempDir
    lateinit var dir: Path
    /**
     * Set by each test that opens a library, so the AfterEach method can close it; stays null
     * otherwise.
     */
    private var library: LogLibrary? = null

    @BeforeEach
    fun english() = LanguageManager.setLanguage(Language.EN)

    @AfterEach
    fun close() {
        library?.close()
        LanguageManager.setLanguage(Language.RU)
    }

    private fun ComposeUiTest.open(state: ViewportState, badLine: Int = -1) {
        // Row i has timestamp 0.5 i. The row at badLine keeps only the timestamp, i and 1, three
        // fields where the header has four; for badLine = 10 that is "5.0,10,1".
        val rows = (0 until 300).map { i -> if (i == badLine) "${i * 0.5},$i,1" else "${i * 0.5},$i,${2 * i + 1},${i % 10}" }
        Files.writeString(
            dir.resolve("txsd_20240101_120000.csv"),
            (listOf("# TXSD Desktop;VIN=TESTVIN0000000001;CALID=CAL1", "timestamp_s,Alpha,Beta,Gamma") + rows).joinToString("\n"),
        )
        val lib = LogLibrary(dir).also { library = it }
        lib.open()
        // The viewer opens the single log in the library, with the given viewport so the test can
        // read its window.
        setContent { LogViewer(lib, lib.state.value.logs.single().id, state, null, {}, {}) }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Parameters").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun opensLogAsTableAndGraph() = runComposeUiTest {
        val state = ViewportState()
        open(state)
        // All 300 rows pass the empty filter, and 1.5 is the timestamp of row 3 in the table.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("300 / 300").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("1.5").assertExists()

        onNodeWithText("Graph").performClick()
        val canvasCenter = onNodeWithText("Select parameters above").fetchSemanticsNode().boundsInRoot.center
        // The window's width in seconds before the wheel turns.
        val width = state.right - state.left
        // One wheel step up at the canvas centre must shrink the window below 90 % of that width.
        onNodeWithText("Select parameters above").performMouseInput { moveTo(center); scroll(-1f) }
        waitForIdle()
        assertTrue(state.right - state.left < width * 0.9, "wheel up narrows the window")

        // Dragging the overview bar under the graph moves the window with the pointer, however many
        // moves arrive before the next frame: 20 px then n moves of 2 px, right and then left.
        val range = onNode(hasText(" s · Y ", substring = true)).fetchSemanticsNode().boundsInRoot
        // Takes the bar as centred on the canvas, so its width is twice the distance from its left
        // edge to the canvas centre.
        val barWidth = 2 * (canvasCenter.x - range.left)
        fun dragBar(direction: Float, moves: Int): Double {
            val before = state.left
            onRoot().performTouchInput {
                // The press lands at the middle of the bar, 12 dp above the range label.
                down(Offset(range.left + barWidth / 2, range.top - 12.dp.toPx()))
                moveBy(Offset(20f * direction, 0f))
                // delayMillis = 0 sends the moves with no time between them, so several arrive
                // before the next frame.
                repeat(moves) { moveBy(Offset(2f * direction, 0f), delayMillis = 0) }
                up()
            }
            waitForIdle()
            return state.left - before
        }
        // The right drag moves 20 + 4 × 2 = 28 px and the left drag 20 + 8 × 2 = 36 px, a net −8
        // px. The bar spans the whole log of 149.5 s (row 299 at 0.5 s per row), so left must move
        // by −8 / barWidth × 149.5 s, within 0.01.
        assertEquals(-8 / barWidth * 149.5, dragBar(1f, 4) + dragBar(-1f, 8), 0.01)

        onNodeWithText("Expand ▾").performClick()
        onNodeWithText("All").performClick()
        onNodeWithText("Collapse ▴").performClick()
        waitForIdle()
        // With the picker collapsed, each name shows once, in the value panel.
        for (name in listOf("Alpha", "Beta", "Gamma")) onAllNodesWithText(name).assertCountEquals(1)

        // The hover readout is checked only after the viewport has a rowFinder.
        waitUntil(timeoutMillis = 5_000) { state.rowFinder != null }
        // Two moves, so the pointer travels onto the point 20 px right of the centre.
        onRoot().performMouseInput { moveTo(canvasCenter); moveTo(canvasCenter + Offset(20f, 0f)) }
        waitForIdle()
        val time = onNode(hasText("Time ", substring = true)).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text.removePrefix("Time ").removeSuffix(" s")
        // The hovered time gives the row index. For example, 37.5 s gives i = 75, so the panel
        // must show 75, 151 and 5.
        val i = (time.toDouble() / 0.5).toInt()
        for (value in listOf(i, 2 * i + 1, i % 10)) assertTrue(onAllNodesWithText("$value").fetchSemanticsNodes().isNotEmpty(), "$value")

        onNodeWithText("Expand ▾").performClick()
        // Expanding the picker shows each name again. Turning the first entry off leaves Alpha
        // only in the picker, while Beta shows in both the picker and the value panel.
        onAllNodes(isToggleable())[0].performClick()
        waitForIdle()
        onAllNodesWithText("Alpha").assertCountEquals(1)
        onAllNodesWithText("Beta").assertCountEquals(2)
    }

    @Test
    fun switcherFiltersByVinAndOpensAnotherLog() = runComposeUiTest {
        val names = listOf("txsd_20240101_120000.csv" to "VINFIRST000000001", "txsd_20240102_120000.csv" to "VINSECOND00000002")
        // Two two-row logs with different VINs and dates in their names.
        for ((name, vin) in names) Files.writeString(dir.resolve(name), "# TXSD Desktop;VIN=$vin;CALID=CAL1\ntimestamp_s,Alpha\n0.0,1\n0.5,2\n")
        val lib = LogLibrary(dir).also { library = it }
        lib.open()
        val logId = mutableStateOf(lib.state.value.logs.single { it.vin == names[0].second }.id)
        setContent { LogViewer(lib, logId.value, ViewportState(), null, { logId.value = it }, {}) }
        // The switcher is the one button without a label.
        onNode(hasClickAction() and !hasText("", substring = true)).performClick()
        // Newest first, the open log ticked.
        assertEquals(listOf(names[1].first, "✓ " + names[0].first), onAllNodes(hasText(".csv", substring = true)).fetchSemanticsNodes().drop(1).map { it.config[SemanticsProperties.Text].first().text })
        onNodeWithText("Name or VIN").performTextInput("second")
        // Filtering by "second" leaves the first name shown once, outside the menu.
        onAllNodesWithText(names[0].first, substring = true).assertCountEquals(1)
        onNodeWithText(names[1].first, substring = true).performClick()
        // Picking a log reports its id through the callback, which the test stores as the open
        // log.
        assertEquals(lib.state.value.logs.single { it.vin == names[1].second }.id, logId.value)
        // The menu closed and the viewer shows the second log.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText(names[1].first).fetchSemanticsNodes().size == 1 }
        // Once the viewer shows the second log, the first name is gone everywhere.
        onAllNodesWithText(names[0].first, substring = true).assertCountEquals(0)
    }

    @Test
    fun badRowOpensWithItsWarning() = runComposeUiTest {
        open(ViewportState(), badLine = 10)
        onNodeWithText("There are read warnings — show").performClick()
        onNodeWithText("CSV warnings").assertExists()
        onNodeWithText("Line 13: expected 4 fields, got 3").assertExists()
    }

    @Test
    fun timeFilterKeepsRowsInRange() = runComposeUiTest {
        open(ViewportState())
        onNodeWithText("From, s").performTextInput("10")
        onNodeWithText("To, s").performTextInput("12")
        // The range is inclusive: 10.0, 10.5, 11.0, 11.5 and 12.0 make 5 of the 300 rows.
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("5 / 300").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("10.5").assertExists()
        // Row 3's timestamp of 1.5 is outside the range, so no node shows it.
        onAllNodesWithText("1.5").assertCountEquals(0)
    }
}
