package com.talvitia.desktop.session

import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.power.AccelerationAnalyzer
import com.talvitia.desktop.power.PowerCar
import com.talvitia.desktop.power.PowerRunLogger
import com.talvitia.desktop.power.PowerSample
import com.talvitia.desktop.power.PowerStore
import com.talvitia.desktop.power.ReportFiles
import java.nio.file.Files
import java.time.LocalDateTime
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Defaults describe a run before any row: zero counts, no rpm yet.
 */
data class PowerRunLive(
    val logId: String,
    val fileName: String,
    val simulation: Boolean,
    val rows: Int = 0,
    val elapsedSeconds: Double = 0.0,
    val startRpm: Double? = null,
    val maxRpm: Double? = null
)

/**
 * The power run of the Power page, as the controller holds it: [start] opens a POWER CSV
 * ([PowerRunLogger], named by [ReportFiles]), registers it in the log library in its "TXSD Power"
 * folder and in [store]; [record] takes each rpm/speed reading of the live loops; [stop] finishes
 * the log and publishes the run with its checks as [finished].
 */
class PowerRunRecorder(
    private val library: LogLibrary,
    val store: PowerStore,
    private val appVersion: String = BuildInfo.appVersion,
    private val nanoTime: () -> Long = System::nanoTime,
) {
    private val liveState = MutableStateFlow<PowerRunLive?>(null)
    private val finishedState = MutableStateFlow<PowerRunFinished?>(null)
    private val latestState = MutableStateFlow<PowerSample?>(null)
    private var logger: PowerRunLogger? = null

    /** The run being recorded, or null. */
    val live: StateFlow<PowerRunLive?> = liveState.asStateFlow()

    /** The last run until [dismiss]; its dialog shows it. */
    val finished: StateFlow<PowerRunFinished?> = finishedState.asStateFlow()

    /** The latest reading, recorded or not, for the gauges (time is always 0). */
    val latest: StateFlow<PowerSample?> = latestState.asStateFlow()

    @Synchronized
    fun start(simulation: Boolean, vin: String, calibrationIds: String) {
        if (logger != null) return
        finishedState.value = null
        val directory = library.recordingsDirectory(simulation)
        val now = LocalDateTime.now()
        // The first free name: "_1", "_2"... follow a name already taken in the same second.
        val path = (0..999).map { directory.resolve(ReportFiles.fileName(now, simulation, it)) }
            .first { !Files.exists(it) }
        val id = UUID.randomUUID().toString()
        val carVin = PowerCar.normalize(vin)
        try {
            logger = PowerRunLogger(path, ReportFiles.formatHeader(appVersion, carVin, calibrationIds), nanoTime)
            library.registerRecording(path, id, System.currentTimeMillis(), carVin, calibrationIds, appVersion, simulation, 2)
            library.moveLog(id, library.getOrCreateFolder(POWER_FOLDER).id)
            store.runFor(id)
        } catch (e: Exception) {
            logger?.close()
            logger = null
            finishedState.value = PowerRunFinished(null, path.fileName.toString(), simulation, emptyList(),
                AccelerationAnalyzer.summarize(emptyList()), emptyList(), true, e.message)
            return
        }
        liveState.value = PowerRunLive(id, path.fileName.toString(), simulation)
    }

    @Synchronized
    fun record(rpm: Double?, speed: Double?) {
        latestState.value = PowerSample(0.0, rpm, speed)
        val writer = logger ?: return
        val run = liveState.value ?: return
        if (!writer.recordSample(rpm, speed)) return
        val sample = writer.lastSample
        liveState.value = run.copy(
            rows = writer.sampleCount,
            elapsedSeconds = writer.lastTime,
            startRpm = run.startRpm ?: sample?.rpm,
            maxRpm = listOfNotNull(run.maxRpm, sample?.rpm).maxOrNull(),
        )
    }

    /** Ends the run; [connectionLost] marks it interrupted and fails its connection check. */
    @Synchronized
    fun stop(connectionLost: Boolean = false) {
        val writer = logger ?: return
        val run = liveState.value ?: return
        logger = null
        liveState.value = null
        writer.close()
        val samples = writer.samples
        val summary = AccelerationAnalyzer.summarize(samples)
        val error = runCatching {
            library.finishRecording(run.logId, summary.durationSeconds, connectionLost)
            store.setRows(run.logId, summary.rows)
        }.exceptionOrNull()?.message
        finishedState.value = PowerRunFinished(run.logId, run.fileName, run.simulation, samples, summary,
            AccelerationAnalyzer.runChecks(samples, connectionLost), connectionLost, error)
    }

    fun dismiss() {
        finishedState.value = null
    }

    companion object {
        const val POWER_FOLDER = "TXSD Power"
    }
}
