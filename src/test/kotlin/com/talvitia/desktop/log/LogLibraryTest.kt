/*
 * Exercises LogLibrary, which keeps recordings in a directory along with a properties catalog of
 * their metadata. Each test writes a real power-run CSV through PowerRunLogger, registers it and
 * closes the library. A fresh instance is then opened, so every assertion reads persisted state.
 * Covers listing, finishing, renaming, moving into folders, and a delete cut off between staging
 * the file and updating the catalog.
 */
package com.talvitia.desktop.log

import com.talvitia.desktop.power.PowerRunLogger
import com.talvitia.desktop.power.ReportFiles
import java.nio.file.Files
import java.nio.file.Path
import java.time.LocalDateTime
import java.util.Properties
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class LogLibraryTest {
    @TempDir
    lateinit var dir: Path

    /** Writes a power run the way the app does (two rows, 1.5 s apart) and registers it. */
    private fun record(library: LogLibrary, id: String): Path {
        val name = ReportFiles.fileName(LocalDateTime.of(2026, 1, 2, 3, 4, 5), sim = false, duplicateIndex = 0)
        val path = library.recordingsDirectory(simulation = false).resolve(name)
        // Successive clock reads in nanoseconds; the last is 1.5 s after the first two, which
        // gives the 1.5 s duration asserted later. A fourth read would throw from removeFirst.
        val clock = ArrayDeque(listOf(0L, 0L, 1_500_000_000L))
        PowerRunLogger(path, ReportFiles.formatHeader("1.2.0", "WVWZZZ1KZAW000001", "03C906056AB"), { clock.removeFirst() })
            .use { it.recordSample(1500.0, 40.0); it.recordSample(2500.0, 60.0) }
        library.registerRecording(path, id, 1_000L, "WVWZZZ1KZAW000001", "03C906056AB", "1.2.0", simulation = false, parameterCount = 2)
        return path
    }

    /**
     * Opens a new instance over the same directory and returns its log list, so callers see only
     * what was saved.
     */
    private fun logs() = LogLibrary(dir).use { it.open(); it.state.value.logs }

    @Test
    fun registeredRecordingIsListedAndAnUnfinishedOneReopensInterrupted() {
        LogLibrary(dir).use { record(it, "run-1") }
        val log = logs().single()
        assertEquals("run-1", log.id)
        // Registered but never finished, the recording is listed as interrupted, with a duration
        // matching the 1.5 s between its two rows.
        assertEquals(RecordingStatus.INTERRUPTED, log.status)
        assertEquals(1.5, log.durationSeconds)

        // finishRecording replaces that duration with the given 12.5 s.
        LogLibrary(dir).use { it.finishRecording("run-1", 12.5, interrupted = false) }
        assertEquals(listOf(RecordingStatus.COMPLETE to 12.5), logs().map { it.status to it.durationSeconds })
    }

    @Test
    fun renameMovesTheFileAndRefusesReservedNames() {
        val original = LogLibrary(dir).use { library ->
            record(library, "run-1").also {
                library.finishRecording("run-1", 1.5, interrupted = false)
                // Surrounding spaces are trimmed from the new name.
                library.renameLog("run-1", " trip.csv ")
                // com1 is a reserved device name on Windows and is refused even with an extension.
                assertFailsWith<IllegalArgumentException> { library.renameLog("run-1", "com1.backup") }
            }
        }
        // The rename moved the file on disk rather than copying it.
        assertFalse(Files.exists(original))
        assertTrue(Files.isRegularFile(dir.resolve("trip.csv")))
        assertEquals("trip.csv", logs().single().fileName)
    }

    @Test
    fun movedLogStaysInItsFolder() {
        LogLibrary(dir).use { library ->
            record(library, "run-1")
            library.moveLog("run-1", library.createFolder("Track days").id)
        }
        // The folder assignment is read back from a new instance, so it must have been saved.
        val snapshot = LogLibrary(dir).use { it.open(); it.state.value }
        assertEquals(snapshot.folders.single().id, snapshot.logs.single().folderId)
        assertEquals(
            listOf("Track days" to 1, "Simulation" to 0),
            filterAndSort(snapshot, "", SortOrder.NAME_DESC).map { it.name to it.count },
        )
    }

    @Test
    fun deleteRemovesTheFileAndAnInterruptedDeleteIsRolledBackOnReopen() {
        val path = LogLibrary(dir).use { library ->
            record(library, "run-1").also { library.finishRecording("run-1", 1.5, interrupted = false) }
        }
        // A crash right after the file was staged: the catalog holds the intent, the file its pending name.
        val staged = ".txsd-delete-00000000-0000-0000-0000-000000000001.pending"
        // Stages the delete by hand: the file is renamed to its pending name, and the catalog gets
        // delete.id, delete.fileName and delete.stagedName.
        Files.move(path, dir.resolve(staged))
        val catalogFile = dir.resolve(".txsd-library.properties")
        val catalog = Properties().apply { Files.newInputStream(catalogFile).use(::load) }
        catalog.setProperty("delete.id", "run-1")
        catalog.setProperty("delete.fileName", path.fileName.toString())
        catalog.setProperty("delete.stagedName", staged)
        Files.newOutputStream(catalogFile).use { catalog.store(it, null) }

        // Opening rolls the delete back: the log is still listed, the file is back under its own
        // name, and the intent keys are gone from the catalog.
        assertEquals(listOf("run-1"), logs().map { it.id })
        assertTrue(Files.isRegularFile(path))
        assertFalse(Files.readString(catalogFile).contains("delete.id"))

        // A normal delete afterwards removes both the file and its entry.
        LogLibrary(dir).use { it.deleteLog("run-1") }
        assertFalse(Files.exists(path))
        assertEquals(emptyList(), logs())
    }
}
