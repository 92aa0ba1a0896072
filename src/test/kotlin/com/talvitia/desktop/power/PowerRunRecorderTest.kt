/*
 * Drives a simulated power pull through PowerRunRecorder into a temporary log library and power
 * store. One fake clock feeds both the simulator and the recorder. The test sets the simulator's
 * phase before start and records 120 snapshots at 100 ms steps. After stopping, it checks the live
 * counters, the finished result, the saved log entry, the store's run and the file's line count.
 */
package com.talvitia.desktop.power

import com.talvitia.desktop.bridge.DrivePhase
import com.talvitia.desktop.bridge.VehicleSimulator
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.RecordingStatus
import com.talvitia.desktop.session.PowerRunRecorder
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class PowerRunRecorderTest {
    @Test
    fun simulatedPullIsWrittenRegisteredAndChecked(@TempDir dir: Path) {
        // Fake clock in nanoseconds. The simulator and the recorder both read it through lambdas,
        // so time passes only when the loop advances it.
        var now = 0L
        val simulator = VehicleSimulator { now }
        val library = LogLibrary(dir.resolve("logs"))
        val store = PowerStore(dir.resolve("power.json"))
        val recorder = PowerRunRecorder(library, store, "1.0", nanoTime = { now })

        // The user's way on the simulator: steady in 4th gear, start, then pull to the limiter.
        simulator.setMode(DrivePhase.PowerReady)
        recorder.start(simulation = true, vin = "", calibrationIds = "")
        val id = recorder.live.value!!.logId
        // 120 steps of 100 ms give 12 s of data. Steps 0 to 19 stay in the ready phase, and the
        // pull phase takes the remaining 100 samples from step 20 on.
        repeat(120) { step ->
            if (step == 20) simulator.setMode(DrivePhase.PowerPull)
            now += 100_000_000L
            simulator.snapshot().let { recorder.record(it.rpm, it.speed) }
        }
        assertEquals(120, recorder.live.value!!.rows)
        assertTrue(recorder.live.value!!.maxRpm!! > 6600.0)
        recorder.stop()

        val done = recorder.finished.value!!
        assertEquals(id, done.logId)
        assertTrue(AccelerationAnalyzer.noWarnings(done.checks), done.checks.toString())
        val saved = library.state.value.logs.single()
        assertEquals(RecordingStatus.COMPLETE, saved.status)
        assertTrue(saved.simulation && ReportFiles.isSimFileName(saved.fileName))
        assertEquals("TXSD Power", library.state.value.folders.single { it.id == saved.folderId }.name)
        assertEquals(120, store.state.value.runs.getValue(id).rows)
        // The header line, the column line and one row per sample.
        assertEquals(122, Files.readAllLines(library.copyablePath(id)).size)
        library.close()
    }
}
