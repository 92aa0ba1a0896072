/*
 * Drives the MyLogsTab composable end to end against a real LogLibrary kept in a temporary
 * directory. The first test covers listing, opening, building a graph, moving a log into a folder,
 * renaming, searching and deleting. The second checks the guards on a log that is still recording.
 * The third checks how a delete cut short is recovered from the catalog file. Logs are made by
 * record, which writes and registers them the way the recorder does. Each UI step that changes the
 * library is followed by waitUntil before its result is checked.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.TxsdHeaderParser
import com.talvitia.desktop.storage.DataPaths
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class MyLogsTabTest {
    /**
     * The parent directories are created first, so the temporary directory can be made inside
     * DataPaths.rootDir. JUnit makes a new instance for each test by default, so each test gets
     * its own directory.
     */
    private val dir = Files.createTempDirectory(Files.createDirectories(DataPaths.rootDir), "my-logs")

    /** Writes a log the way the recorder does and registers it; only a finished one is complete. */
    private fun record(library: LogLibrary, id: String, vin: String, at: Long, simulation: Boolean = false, finish: Boolean = true): Path {
        // The name joins a fixed prefix, the digit at and the first eight characters of id. For
        // example, at 3 and id "aaaaaaaa-1" give txsd_20260102_030403_aaaaaaaa.csv, so at must be
        // a single digit to keep the time part six digits long.
        val path = library.recordingsDirectory(simulation).resolve("txsd_20260102_03040${at}_${id.take(8)}.csv")
        // The header from TxsdHeaderParser comes first, then one column line and two samples. The
        // last sample is at 1.50 s, which matches the 1.5 duration that finishRecording is given
        // below.
        Files.writeString(path, TxsdHeaderParser.buildHeader(vin, "CAL1", simulation) + "\ntimestamp_s,RPM [0C] (rpm)\n0.00,800\n1.50,820\n")
        // parameterCount = 1 matches the single RPM column written above.
        library.registerRecording(path, id, at, vin, "CAL1", "1.0", simulation, parameterCount = 1)
        // With finish = false the log is left unfinished, which is the state the second test
        // needs.
        if (finish) library.finishRecording(id, 1.5, interrupted = false)
        return path
    }

    /**
     * This is true when at least one node has exactly this text. It serves both as an assertion
     * and as a waitUntil condition.
     */
    private fun SemanticsNodeInteractionsProvider.shows(text: String) = onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    /** Opens the actions menu of the one log listed. */
    private fun SemanticsNodeInteractionsProvider.openOnlyLogMenu() =
        onAllNodesWithContentDescription("Log actions").also { assertEquals(1, it.fetchSemanticsNodes().size) }[0].performClick()

    @Test
    fun aUserFilesALogInAFolderRenamesFindsAndDeletesIt() = runComposeUiTest {
        LanguageManager.setLanguage(Language.EN)
        val library = LogLibrary(dir)
        // The start values 3, 2 and 1 put the trip log first in the list, so index 0 of "Open" and
        // "Build graph" reaches aaaaaaaa-1.
        val trip = record(library, "aaaaaaaa-1", "WVWZZZ1KZAW000001", 3).fileName.toString()
        val city = record(library, "bbbbbbbb-2", "WVWZZZ1KZAW000002", 2).fileName.toString()
        val sim = record(library, "cccccccc-3", "WVWZZZ1KZAW000003", 1, simulation = true).fileName.toString()
        val opened = mutableListOf<String>()
        val built = mutableListOf<String>()
        // The second lambda given to Callbacks collects the ids sent to Build graph. The last
        // argument of MyLogsTab collects the ids sent to Open.
        setContent { MyLogsTab(Modifier, library, Callbacks({ PowerLogMark(null) }, { built += it }, {}), { opened += it }) }
        // The simulation log shows a "Simulation" label, and its file name is not shown.
        assertTrue(shows(trip) && shows(city) && shows("Simulation") && !shows(sim))
        onAllNodesWithText("Open")[0].performClick()
        onAllNodesWithText("Build graph")[0].performClick()
        assertEquals(listOf("aaaaaaaa-1"), opened)
        assertEquals(listOf("aaaaaaaa-1"), built)

        onNodeWithText("New Folder").performClick()
        // The last text field is the one in the new-folder dialog. The first field is the search
        // box used further down.
        onAllNodes(hasSetTextAction()).onLast().performTextInput("Track days")
        onNodeWithText("Create").performClick()
        waitUntil { shows("Track days") }
        onAllNodesWithContentDescription("Log actions")[0].performClick()
        onNodeWithText("Move to Folder").performClick()
        // onLast picks the folder in the move menu, not the folder row that is already in the
        // list.
        onAllNodesWithText("Track days").onLast().performClick()
        waitUntil { !shows(trip) }

        // Inside the folder only the moved log is listed, and openOnlyLogMenu asserts that.
        onNodeWithText("Track days").performClick()
        openOnlyLogMenu()
        onNodeWithText("Rename").performClick()
        // The new name replaces the prefilled one. The check below expects Ring.csv directly in
        // dir and the old file name gone.
        onAllNodes(hasSetTextAction()).onLast().performTextReplacement("Ring")
        onNodeWithText("Save").performClick()
        waitUntil { shows("Ring.csv") }
        assertTrue(Files.isRegularFile(dir.resolve("Ring.csv")) && !Files.exists(dir.resolve(trip)))

        onNodeWithText("← All logs").performClick()
        // The search reaches the log inside the folder, and city is hidden because its VIN ends
        // differently.
        onAllNodes(hasSetTextAction())[0].performTextInput("ZAW000001")
        waitUntil { shows("Ring.csv") && !shows(city) }
        openOnlyLogMenu()
        // The first Delete is the menu item and the second one confirms the delete.
        onNodeWithText("Delete").performClick()
        onNodeWithText("Delete").performClick()
        waitUntil { !shows("Ring.csv") }
        assertFalse(Files.exists(dir.resolve("Ring.csv")))
        // Only the two untouched logs remain, in their original order.
        assertEquals(listOf("bbbbbbbb-2", "cccccccc-3"), library.state.value.logs.map { it.id })
        library.close()
    }

    @Test
    fun aLogStillRecordingOffersNoMoveOrDelete() = runComposeUiTest {
        LanguageManager.setLanguage(Language.EN)
        val library = LogLibrary(dir)
        // The log is registered but never finished.
        record(library, "dddddddd-4", "WVWZZZ1KZAW000004", 4, finish = false)
        setContent { MyLogsTab(Modifier, library, null, {}) }
        onNodeWithText("Recording in progress").assertExists()
        // No actions menu is offered for a log that is still recording.
        assertTrue(onAllNodesWithContentDescription("Log actions").fetchSemanticsNodes().isEmpty())
        // The library itself refuses the delete, not just the UI.
        assertFailsWith<IllegalArgumentException> { library.deleteLog("dddddddd-4") }
        library.close()
    }

    @Test
    fun aDeleteCutShortAfterTheFileWentIsFinishedOnReopen() {
        // use closes the library before its catalog file is edited by hand.
        val path = LogLibrary(dir).use { record(it, "eeeeeeee-5", "WVWZZZ1KZAW000005", 5) }
        // The crash came after the staged file was removed and before the catalog dropped the row.
        Files.delete(path)
        // The catalog is a Java properties file that sits in dir.
        val catalogFile = dir.resolve(".txsd-library.properties")
        val catalog = Properties().apply { Files.newInputStream(catalogFile).use(::load) }
        // Together, the three delete.* keys mark a delete in progress: the id, the visible file
        // name and the staged name.
        catalog.setProperty("delete.id", "eeeeeeee-5")
        catalog.setProperty("delete.fileName", path.fileName.toString())
        catalog.setProperty("delete.stagedName", ".txsd-delete-00000000-0000-0000-0000-000000000005.pending")
        Files.newOutputStream(catalogFile).use { catalog.store(it, null) }

        // After reopening, the log whose file is gone is dropped from the list.
        assertEquals(emptyList(), LogLibrary(dir).use { it.open(); it.state.value.logs })
        // The pending-delete marker is removed from the catalog.
        assertFalse(Files.readString(catalogFile).contains("delete.id"))
    }
}
