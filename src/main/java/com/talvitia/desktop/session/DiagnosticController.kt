package com.talvitia.desktop.session

import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.bridge.BridgeClient
import com.talvitia.desktop.bridge.BridgeManager
import com.talvitia.desktop.bridge.DemoDevice
import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.bridge.ProtocolType
import com.talvitia.desktop.bridge.VehicleSimulator
import com.talvitia.desktop.bridge.isTransient
import com.talvitia.desktop.cache.AlertState
import com.talvitia.desktop.cache.CardCache
import com.talvitia.desktop.cache.CardEvaluator
import com.talvitia.desktop.cache.CardLayout
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.cache2.ErrorDetail
import com.talvitia.desktop.cache2.FieldLabels
import com.talvitia.desktop.cache2.GroupScanner
import com.talvitia.desktop.cache2.KwpNames
import com.talvitia.desktop.cache2.PidDecoder
import com.talvitia.desktop.cache2.ResponseParser
import com.talvitia.desktop.cache2.Tp20Cache
import com.talvitia.desktop.cache2.Tp20Channel
import com.talvitia.desktop.cache2.Tp20Memory
import com.talvitia.desktop.cache2.Tp20ProbeData
import com.talvitia.desktop.diagnostics.BrandContext
import com.talvitia.desktop.diagnostics.DiagnosticInfoType
import com.talvitia.desktop.diagnostics.DiagnosticReadProgress
import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.diagnostics.DidScanner
import com.talvitia.desktop.diagnostics.DiscoverySnapshot
import com.talvitia.desktop.diagnostics.DiscoveryState
import com.talvitia.desktop.diagnostics.DtcFreezeData
import com.talvitia.desktop.diagnostics.EcuNames
import com.talvitia.desktop.diagnostics.EcuPoller
import com.talvitia.desktop.diagnostics.EnhancedDid
import com.talvitia.desktop.diagnostics.Manufacturer
import com.talvitia.desktop.diagnostics.FreezeFrameSnapshot
import com.talvitia.desktop.diagnostics.PidCatalog
import com.talvitia.desktop.diagnostics.ProtocolDiscovery
import com.talvitia.desktop.diagnostics.RateLimiter
import com.talvitia.desktop.diagnostics.SelfTestSnapshot
import com.talvitia.desktop.diagnostics.ReadingValidator
import com.talvitia.desktop.diagnostics.SensorCatalog
import com.talvitia.desktop.diagnostics.StandardPidDiscovery
import com.talvitia.desktop.diagnostics.UdsCatalog
import com.talvitia.desktop.diagnostics.VehicleCapabilities
import com.talvitia.desktop.diagnostics.VehicleInfoReader
import com.talvitia.desktop.diagnostics.VehicleInfoSnapshot
import com.talvitia.desktop.diagnostics.decodeDtcs
import com.talvitia.desktop.dtc2.DtcReport
import com.talvitia.desktop.dtc2.ReportWriter
import com.talvitia.desktop.j2534.DeviceRegistry
import com.talvitia.desktop.j2534.J2534Channel
import com.talvitia.desktop.j2534.J2534Device
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.FileOpener
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.TxsdHeaderParser
import com.talvitia.desktop.power.PowerStore
import com.talvitia.desktop.settings.AdapterLookup
import com.talvitia.desktop.settings.SettingsStore
import com.talvitia.desktop.storage.DataPaths
import java.awt.Toolkit
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.getAndUpdate
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.flow.updateAndGet
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/** The live selection used until the user has chosen one. */
internal fun defaultSelection(): Set<String> = ParameterCatalog.primaryCodes.toSet()

/** 诊断控制器。 */
class DiagnosticController(val settingsStore: SettingsStore, powerStore: PowerStore = PowerStore(DataPaths.powerFile)) {

    /** Coroutines of the connection, the live loops and the reads; cancelled by [shutdown]. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** The encrypted diagnostic log of this run; [logPath] holds its path. */
    private val diagnosticLog = DiagnosticLog(
        retentionLimit = { settingsStore.settings.value.diagnosticRuns },
        detailedTrace = { settingsStore.settings.value.detailedDiagnostics },
    )

    /** The CSV library; recordings are registered in it and finished through it. */
    val logLibrary = LogLibrary()

    val connectionState = MutableStateFlow(ConnectionState.Disconnected)

    /** Path of the diagnostic log file. */
    val logPath = MutableStateFlow<String?>(null)

    /** The log lines as stored: each one an encrypted record. */
    val messages = MutableStateFlow<List<String>>(emptyList())

    /** The latest log message, in plain text. */
    val lastMessage = MutableStateFlow<String?>(null)

    /** Incremented by every connect and disconnect; work of an older generation stops. */
    internal val generation = AtomicLong()
    @Volatile internal var activeSession: DiagnosticSession? = null
    private var device: PassThruDevice? = null
    @Volatile private var connectionJob: Job? = null
    @Volatile private var freezeJob: Job? = null

    /** True while the connection is the simulated vehicle. */
    val demo = MutableStateFlow(false)
    val simulation: Boolean get() = demo.value

    /** The simulated vehicle; [updateSession] changes it and counts the change in [simulationChanges]. */
    val simContext = VehicleSimulator()
    val simulatorSnapshot = MutableStateFlow(simContext.snapshot())
    val voltage = MutableStateFlow<Double?>(null)
    val simulationChanges = MutableStateFlow(0)

    /** Latest live values by signal key. */
    val sensorReadings = MutableStateFlow<Map<String, Double>>(emptyMap())
    /** Live values per second. */
    internal val liveRate = MutableStateFlow(0.0)
    /** The fresh values of the latest live cycle. */
    internal val freshValues = MutableStateFlow<Map<String, Double>>(emptyMap())
    /** Live link status; null while there is no problem. */
    internal val linkStatus = MutableStateFlow<String?>(null)
    internal val scanDisabled = MutableStateFlow(false)
    /** The enhanced (UDS) poller joined to the live loop; none on a standard-only connection. */
    internal var enhancedPoller: EcuPoller? = null
    /** Paces the freeze-frame requests between the live reads. */
    internal val freezeFrameLimiter = RateLimiter()
    /** The live selection; while [pending] (nothing saved yet) the default selection is read. */
    internal val liveSelection = MutableStateFlow(settingsStore.settings.value.selectedPids.orEmpty())
    internal val pending = MutableStateFlow(settingsStore.settings.value.selectedPids == null)

    val vin = MutableStateFlow<String?>(null)
    val calibrationIds = MutableStateFlow<List<String>>(emptyList())
    /** ECU reply ids found on the connection, in the order found, and the one reads go to. */
    internal val detectedEcus = MutableStateFlow<List<Int>>(emptyList())
    internal val activeEcu = MutableStateFlow<Int?>(null)
    val dtcItems = MutableStateFlow<List<DtcItem>>(emptyList())
    val modeStatuses = MutableStateFlow<Map<Int, DtcModeReadStatus>>(emptyMap())

    /** Standard PID discovery. */
    internal val diagnosticSettings = MutableStateFlow(ConnectionDiagnostics())
    internal val discoveryEnabled: Boolean get() = diagnosticSettings.value.standardSearch
    @Volatile internal var cancelRequested = false
    @Volatile internal var groupedProbeDisabled = false
    @Volatile internal var groupedProbeVerified = false
    /** What the vehicle memory knows about grouped probes on this vehicle; null until it is loaded. */
    internal var probeProfile: VehicleCapabilities? = null
    internal val pidDatabase = PidCatalog
    @Volatile internal var lastSampleTime = 0L
    internal val discoveryProgress = MutableStateFlow(DiscoverySnapshot())
    internal val searchStatus = MutableStateFlow(DiscoverySnapshot())
    internal val fullScanState = MutableStateFlow(FullScanState())
    internal val pidMaps = MutableStateFlow<Map<Int, Set<Int>>>(emptyMap())
    internal val supportedPids = MutableStateFlow<Set<Int>>(emptySet())
    /** Held by the DTC reads; discovery and freeze-frame requests wait for it. */
    internal val requestMutex = Mutex()
    internal val operationInProgress = MutableStateFlow(false)

    /** Freeze-frame read: frame number asked for, its progress and what it found. */
    internal val selectedFreeze = MutableStateFlow("0")
    val freezeData = MutableStateFlow(DtcFreezeData())
    internal val freezeSnapshot = MutableStateFlow<FreezeFrameSnapshot?>(null)
    internal val reconnecting = MutableStateFlow(false)
    internal val resumeCounter = AtomicLong()
    internal val sequenceCounter = AtomicLong()
    /** Enhanced reads are refused while the live loop streams. */
    internal val streaming: Boolean get() = scanning.value

    /** CSV recording: [running] while a file is written, [csvPath] its path. */
    val running = MutableStateFlow(false)
    val csvPath = MutableStateFlow<String?>(null)
    private val recordingLock = Any()
    private var recorder: CsvRecorder? = null
    private var recordingId: String? = null

    init {
        logPath.value = diagnosticLog.openSession("application-session").toString()
    }

    fun log(message: String) {
        val stored = diagnosticLog.write(message)
        if (stored != null) messages.update { (it + stored).takeLast(MESSAGE_LIMIT) }
        lastMessage.value = message
    }

    /** Trace lines (frames, API calls) go through the compact trace of the diagnostic log. */
    fun trace(message: String) = diagnosticLog.writeTagged(message)

    /** The session log as the bug report attaches it. */
    fun sessionLogSnapshot(): NamedBytes? = diagnosticLog.readLog()

    /** Output lines of a bridge process. */
    fun bridgeOutput(key: String, line: String) {
        diagnosticLog.handleCommand(key, line)
    }

    /** Suspends while the connection of [generation] is still being set up. */
    internal suspend fun waitForGeneration(generation: Long) {
        connectionState.first {
            this.generation.get() != generation ||
                (it != ConnectionState.Connecting && it != ConnectionState.Reconnecting)
        }
    }

    internal fun requireDiagnosticTransport(): DiagnosticSession? =
        activeSession?.takeIf { connectionState.value == ConnectionState.Connected }

    /** Freeze frames wait while a CSV recording runs. */
    internal fun recordingAllowed(): Boolean = !running.value

    /** Applies [change] to the simulated vehicle. */
    fun updateSession(change: (VehicleSimulator) -> Unit) {
        change(simContext)
        simulationChanges.update { it + 1 }
    }

    /** Connects to the simulated vehicle through [DemoDevice], as to a real adapter. */
    fun startSimulation() {
        disconnect()
        lastAdapter = null
        openConnection(null)
    }

    private suspend fun connectSession(device: PassThruDevice, runGeneration: Long) = coroutineScope {
        connectionStep.value = localize("Поиск протокола…", "Searching for the protocol…")
        val session = try {
            ProtocolDiscovery(device, ::log, ::trace).discover(null, emptySet())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            log("PROTOCOL-DISCOVERY error=${error.message}")
            null
        }
        if (session == null) {
            if (generation.get() != runGeneration) return@coroutineScope
            log(localize("ЭБУ не ответил ни по одному протоколу", "No ECU answered on any protocol").also { connectionStep.value = it })
            // A failed simulated start leaves simulation mode off, as before it.
            demo.value = false
            connectionState.value = ConnectionState.Failed
            return@coroutineScope
        }
        session.setLogSink(::log)
        activeSession = session
        protocolName.value = session.activeProfile.name
        connectionStep.value = localize("Чтение VIN и CALID…", "Reading the VIN and CALID…")
        detectedEcus.value = session.snapshotSources().keys.toList()
        activeEcu.value = detectedEcus.value.firstOrNull()
        vin.value = session.readVin()
        ecuAddresses.value = runCatching { readCalibrationIds(session) }.onFailure { calibrationNote.value = it.message }.getOrDefault(emptyMap())
        calibrationIds.value = ecuAddresses.value.values.flatten()
        voltage.value = runCatching { device.readVoltage() }.getOrNull()
        log("CONNECTED ecus=${detectedEcus.value.joinToString(",") { "%X".format(it) }} vin=${vin.value} calid=${calibrationIds.value}")
        connectionState.value = ConnectionState.Connected
        scanning.value = true
        sourceJob = launch { LiveSessionLoop(device, session, this@DiagnosticController, runGeneration).invokeWith(this) }
        if (session.activeProfile.isObdOnly()) launch { KeepaliveLoop(session, this@DiagnosticController, runGeneration).invokeWith(this) }
        startDiscovery(session, runGeneration, fullSearch = false)
        readDtcs(session, runGeneration)
    }

    /** CALIDs (Mode 09 info type 04) per ECU: 16 ASCII bytes each, padded with NUL. */
    private fun readCalibrationIds(session: DiagnosticSession): Map<Int, List<String>> =
        session.requestDiagnostic(0x09, byteArrayOf(0x04), requestTimeoutMs = 1_000).values.toSortedMap().mapValues { (_, payloads) ->
            payloads.flatMap { it.drop(3).chunked(16) }
                .map { String(it.toByteArray(), Charsets.US_ASCII).trim('\u0000', ' ') }
                .filter { it.isNotEmpty() }
        }

    /** Reads stored, pending and permanent codes, then their freeze frames. */
    private suspend fun readDtcs(session: DiagnosticSession, runGeneration: Long) {
        val severities = mapOf(0x03 to "stored", 0x07 to "pending", 0x0A to "permanent")
        val items = mutableListOf<DtcItem>()
        val statuses = linkedMapOf<Int, DtcModeReadStatus>()
        operationInProgress.value = true
        try {
            requestMutex.withLock {
                milStatus.value = readMilStatus(session)
                for ((mode, severity) in severities) {
                    val read = session.readDtcs(mode)
                    val codes = read.replies.mapValues { decodeDtcs(it.value) }
                    codes.forEach { (ecu, list) -> list.forEach { items += DtcItem(it, severity, ecu) } }
                    statuses[mode] = DtcModeReadStatus(
                        ecuResponses = read.diagnostics.positiveEcuIds.size,
                        codeCount = codes.values.sumOf { it.size },
                        ecuStatuses = read.ecuStatuses,
                        silentUnsupportedEcus = emptySet(),
                        countMismatchEcus = read.ecuStatuses.filter { (ecu, status) ->
                            status.codeCount != null && status.codeCount != codes[ecu]?.size
                        }.keys,
                    )
                }
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            log("DTC-READ error=${error.message}")
            if (isTransient(error)) handleConnectionLoss(error, generation = runGeneration)
            return
        } finally {
            operationInProgress.value = false
        }
        if (generation.get() != runGeneration) return
        dtcItems.value = items
        modeStatuses.value = statuses
        log("DTC-READ codes=${items.map { it.code }.distinct()}")
        if (items.isNotEmpty()) {
            freezeData.value = DtcFreezeData(reading = true, automatic = true)
            requestFreezeFrame(0)
        }
    }

    /** Reads freeze frame [frame] of the codes read on the active connection. */
    fun requestFreezeFrame(frame: Int) {
        selectedFreeze.value = frame.toString()
        // A newer read replaces the one still running.
        sequenceCounter.incrementAndGet()
        freezeJob?.cancel()
        val before = freezeJob
        freezeData.update { it.copy(reading = true, notice = null) }
        val requested = dtcItems.value.filter { it.severity != "permanent" }
            .groupBy({ it.ecuId }, { it.code }).mapValues { it.value.toSet() }
        readFreezeFrames(enhanced = false, requestedFields = requested)
        if (freezeJob === before) freezeData.update { it.copy(reading = false) }
    }

    /** Stops the running freeze-frame read; the frames read so far stay. */
    fun cancelDiagnosticRead() {
        freezeJob?.cancel()
    }

    private fun startDiscovery(session: DiagnosticSession, runGeneration: Long, fullSearch: Boolean) {
        val sampleTime = System.nanoTime()
        lastSampleTime = sampleTime
        cancelRequested = false
        // The checkpoint stays while running: a resumed search goes on from it.
        if (fullSearch) fullScanState.update { it.copy(isRunning = true) }
        searchJob = scope.launch {
            try {
                StandardDiscoveryJob(session, this@DiagnosticController, fullSearch, runGeneration, sampleTime).invoke(this)
            } finally {
                if (fullSearch) discoveryProgress.value.let { progress ->
                    fullScanState.value = FullScanState(
                        checkpoint = progress.checked.takeIf { progress.state != DiscoveryState.COMPLETE },
                        checked = progress.checked,
                        total = progress.total,
                    )
                }
            }
        }
    }

    /** A run that ended without its final report counts as interrupted. */
    internal fun finishDiscovery() {
        if (!discoveryProgress.value.isTerminal) {
            searchStatus.update { it.copy(state = DiscoveryState.INTERRUPTED) }
        }
    }

    /** The ECUs discovery asks, as hex names. */
    internal fun selectedEcus(): List<String> = detectedEcus.value.map { "%X".format(it) }

    /** With nothing saved, the live selection becomes the default PIDs the ECUs support. */
    internal fun applyPidMaps(session: DiagnosticSession) {
        if (!pending.value) return
        val supported = session.pidMaps.values.flatten().map { "%02X".format(it) }.toSet()
        val chosen = defaultSelection().filter { it in supported }.toSet()
        if (chosen.isNotEmpty()) {
            liveSelection.value = chosen
            pending.value = false
        }
    }

    /** The selection the live loop reads. */
    internal fun currentSelection(): Set<String> = if (pending.value) defaultSelection() else liveSelection.value

    /** A failure of the link: the connection of [generation] ends, and the recovery reconnects. */
    internal fun handleConnectionLoss(error: Throwable, generation: Long) {
        if (this.generation.get() != generation) return
        log("CONNECTION-LOST generation=$generation error=${error.message}")
        powerRun.stop(connectionLost = true)
        closeConnection()
        connectionState.value = ConnectionState.Reconnecting
        state.value = ConnectionNotice(NoticeKind.Reconnecting, localize("Связь с автомобилем потеряна", "Connection to the vehicle lost"), error.message)
        // A loss during a recovery attempt leaves the next attempt to the recovery already running.
        if (!reconnecting.getAndUpdate { true }) recoveryJob = scope.launch { LaunchWatch(this@DiagnosticController).launchWatch(this) }
    }

    /** One live cycle: the values and the keys observed fresh; a running CSV gets a row. */
    internal fun recordLiveSample(values: Map<String, Double>, observed: Set<String>) {
        synchronized(recordingLock) { recorder?.writeRow(values, observed) }
    }

    /** Starts a CSV of the live selection in the log library, off the calling thread. */
    fun startRecordingAsync() {
        scope.launch {
            try {
                startRecording()
            } catch (error: Exception) {
                log(localize("Не удалось начать запись CSV: ${error.message}", "Could not start the CSV recording: ${error.message}"))
            }
        }
    }

    private fun startRecording() {
        synchronized(recordingLock) { startRecordingLocked() }
    }

    private fun startRecordingLocked() {
        if (recorder != null) return
        val id = UUID.randomUUID().toString()
        val folder = if (simulation) logLibrary.root.resolve("Simulation") else logLibrary.root
        Files.createDirectories(folder)
        val path = folder.resolve("txsd_${SimpleDateFormat("yyyyMMdd_HHmmss").format(Date())}_${id.take(8)}.csv")
        val pids = ParameterCatalog.topTokens(liveKeys()).toList()
        val calid = calibrationIds.value.joinToString(",")
        val csv = CsvRecorder(path, TxsdHeaderParser.buildHeader(vin.value.orEmpty(), calid, simulation), pids, ParameterCatalog.activeLabels)
        try {
            logLibrary.registerRecording(path, id, System.currentTimeMillis(), vin.value.orEmpty(), calid, BuildInfo.appVersion, simulation, pids.size)
        } catch (error: Exception) {
            csv.close()
            Files.deleteIfExists(path)
            throw error
        }
        recorder = csv
        recordingId = id
        csvPath.value = path.toString()
        running.value = true
        log("CSV-START file=${path.fileName} pids=${pids.size}")
    }

    /** Ends the CSV and marks it complete (or [interrupted]) in the log library. */
    fun stopRecording(interrupted: Boolean = false) {
        synchronized(recordingLock) { stopRecordingLocked(interrupted) }
    }

    private fun stopRecordingLocked(interrupted: Boolean) {
        val csv = recorder ?: return
        csv.close()
        logLibrary.finishRecording(checkNotNull(recordingId), csv.elapsedSeconds, interrupted)
        log("CSV-STOP seconds=${csv.elapsedSeconds} interrupted=$interrupted")
        recorder = null
        recordingId = null
        running.value = false
    }

    /** The DTC report of the codes read on this connection; null while there are none. */
    fun buildReport(): DtcReport? {
        val items = dtcItems.value
        if (items.isEmpty()) return null
        return DtcReport(
            vin = vin.value,
            calibrationIds = calibrationIds.value,
            protocol = protocolName.value,
            voltage = voltage.value,
            parameterCount = supportedPids.value.size,
            items = items,
            modeStatuses = modeStatuses.value,
            demo = simulation,
            freezeData = freezeData.value,
        )
    }

    /** Writes [report] as a PDF into the DTC reports folder and returns its path. */
    fun saveReport(report: DtcReport): Path {
        Files.createDirectories(DataPaths.dtcReportsDir)
        val path = DataPaths.dtcReportsDir.resolve(report.buildFileName())
        Files.newOutputStream(path, StandardOpenOption.CREATE_NEW).use { ReportWriter.writeReport(report, it) }
        log("DTC-REPORT file=${path.fileName}")
        return path
    }

    /** Ends the connection (simulated or real) and its loops. */
    private fun closeConnection() {
        generation.incrementAndGet()
        stopRecording(interrupted = true)
        connectionJob?.cancel()
        freezeJob?.cancel()
        connectionJob = null
        activeSession = null
        device?.let(::release)
        device = null
        demo.value = false
        if (connectionState.value != ConnectionState.Disconnected) log("DISCONNECTED")
        connectionState.value = ConnectionState.Disconnected
        sensorReadings.value = emptyMap()
        voltage.value = null
    }

    /** Ends the connection, the bridges, the log library and the diagnostic log. */
    fun shutdown() {
        disconnect()
        scope.cancel()
        BridgeManager.shutdown()
        logLibrary.close()
        diagnosticLog.finish("APP-SHUTDOWN")
    }


    private val readerProgress = MutableStateFlow(DiagnosticReadProgress())

    internal val scanning = MutableStateFlow(false)

    val diagnosticReader: StateFlow<DiagnosticReadProgress?> = readerProgress

    /**
     * Enhanced reads are refused while streaming. Plain reads only need the lock free, no
     * reconnect and recording allowed.
     */
    private fun isFreezeReadAllowed(enhanced: Boolean): Boolean =
        !requestMutex.isLocked && !reconnecting.value &&
            recordingAllowed() &&
            (!enhanced || !streaming)

    private fun readFreezeFrames(enhanced: Boolean, requestedFields: Map<Int, Set<String>>) {
        val frame = selectedFreeze.value.toIntOrNull() ?: return
        val trackedEcu = detectedEcus.value.indexOf(activeEcu.value ?: return) + 1
        // Only an active ECU among the first ten found on the connection is read. Otherwise the
        // notice goes to both the filter state and the progress.
        if (trackedEcu !in 1..10) {
            val message = localize(
                "Стоп-кадры читаются только для активного автоматически распознанного контроллера.",
                "Freeze frames can be read only for an automatically detected active controller.",
            )
            freezeData.value = freezeData.value.copy(notice = message)
            readerProgress.value = readerProgress.value.copy(message = message)
            return
        }
        // Enhanced reads get 10 minutes and plain reads 90 seconds. The same budget sets the
        // source-acquire deadline: 90_000 ms * 1_000_000 = 9e10 ns after start.
        val timeoutMs = if (enhanced) 600_000L else 90_000L

        val transport = requireDiagnosticTransport() ?: return
        // The generation, session and counters are captured at launch; if any of them changes
        // later, every callback and the final status update for this read becomes a no-op.
        val runGeneration = generation.get()
        val revision = resumeCounter.get()
        val sequence = sequenceCounter.get()
        freezeJob = scope.launch(Dispatchers.Unconfined) {
            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            val reader = VehicleInfoReader(
                connection = transport,
                logger = { message -> log(message) },
                pacing = { transportReadyState(runGeneration, transport, revision, sequence) },
                elapsedListener = { freezeFrameLimiter.recordAttempt(it, scanning.value && liveSelection.value.isNotEmpty()) },
                progress = { index, total, status ->
                    publishFreezeFrame(runGeneration, transport, revision, sequence, index, total, status)
                },
                throttle = {
                    log("FREEZE-QUEUE locked=${requestMutex.isLocked} dtc_scan=${reconnecting.value} ${freezeFrameLimiter.describe()}")
                    val granted = freezeFrameLimiter.acquire(
                        canProgress = { scanning.value && liveSelection.value.isNotEmpty() },
                        vrefrTimeoutNs = deadline,
                        active = { isFreezeReadAllowed(enhanced) },
                        idle = { transportReadyState(runGeneration, transport, revision, sequence) },
                    )
                    check(granted) {
                        // This is the message of the IllegalStateException thrown when acquire
                        // returns false. The Exception handler below shows it as the notice.
                        localize(
                            "Достигнут лимит чтения стоп-кадров; полученные данные сохранены",
                            "Freeze frame read limit reached; the received data is kept",
                        )
                    }
                },
                timeoutMs = timeoutMs,
            )
            try {
                reader.readFreezeFrames(frame, requestedFields) { snapshot ->
                    addFreezeFrame(runGeneration, transport, revision, sequence, frame, snapshot)
                }
                // This check runs again after the last frame, so a session that changed during the
                // read never receives the completion message.
                transportReadyState(runGeneration, transport, revision, sequence)
                freezeData.value = freezeData.value.withPartialNotice()
                readerProgress.value = readerProgress.value.copy(
                    running = false,
                    message = localize("Чтение завершено", "Reading complete"),
                )
                log("DTC-FREEZE-END revision=$revision frame=$frame result=COMPLETE")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isSameSession(runGeneration, transport, revision, sequence)) {
                    freezeData.value = freezeData.value.copy(
                        notice = error.message ?: localize(
                            "Не удалось прочитать стоп-кадры",
                            "Could not read freeze frames",
                        ),
                    )
                    readerProgress.value = readerProgress.value.copy(message = error.message)
                    if (isTransient(error)) {
                        handleConnectionLoss(error, generation = runGeneration)
                    }
                }
                log("DTC-FREEZE-END revision=$revision frame=$frame result=ERROR error=${error.message}")
            } finally {
                // If no error notice was set and the job is no longer active, the read is reported
                // as cancelled. Snapshots already added stay in the list.
                if (isSameSession(runGeneration, transport, revision, sequence)) {
                    freezeData.value = freezeData.value.withPartialNotice(
                        freezeData.value.notice ?: if (currentCoroutineContext().isActive) null
                        else localize(
                            "Чтение отменено; полученные данные сохранены",
                            "Reading cancelled; the received data is kept",
                        )
                    )
                    // Another kind of read may have replaced the progress object meanwhile. Only a
                    // freeze-frame progress is marked inactive.
                    if (readerProgress.value.kind == DiagnosticInfoType.FREEZE_FRAME) {
                        readerProgress.value = readerProgress.value.copy(running = false)
                    }
                }
            }
        }
    }

    /**
     * The session is compared by identity, so an equal but different session object counts as a
     * change.
     */
    private fun isSameSession(
        runGeneration: Long,
        transport: DiagnosticSession,
        revision: Long,
        sequence: Long,
    ): Boolean =
        generation.get() == runGeneration && activeSession === transport &&
            resumeCounter.get() == revision && sequenceCounter.get() == sequence

    private fun addFreezeFrame(
        runGeneration: Long,
        transport: DiagnosticSession,
        revision: Long,
        sequence: Long,
        frame: Int,
        snapshot: FreezeFrameSnapshot,
    ) {
        if (!isSameSession(runGeneration, transport, revision, sequence)) return
        freezeSnapshot.value = snapshot
        // A new snapshot replaces any earlier one with the same frame number, and the list stays
        // sorted by frame.
        freezeData.value = freezeData.value.let { state ->
            state.copy(
                frames = (state.frames.filterNot { it.frame == frame } + snapshot)
                    .sortedBy { it.frame },
            )
        }
    }

    private fun publishFreezeFrame(
        runGeneration: Long,
        transport: DiagnosticSession,
        revision: Long,
        sequence: Long,
        index: Int,
        total: Int,
        status: String,
    ) {
        if (!isSameSession(runGeneration, transport, revision, sequence)) return
        readerProgress.value = DiagnosticReadProgress(
            kind = DiagnosticInfoType.FREEZE_FRAME,
            running = true,
            checked = index,
            total = total,
            message = status,
        )
    }

    // Waits for the generation, then cancels if the scan session changed or the link is no longer connected.
    private suspend fun transportReadyState(
        generation: Long,
        transport: DiagnosticSession,
        revision: Long,
        sequence: Long,
    ) {
        waitForGeneration(generation)
        if (isSameSession(generation, transport, revision, sequence) &&
            connectionState.value == ConnectionState.Connected
        ) {
            return
        }
        throw CancellationException("DTC scan replaced")
    }

    private suspend fun transportWatcher(generation: Long, transport: DiagnosticSession) {
        waitForGeneration(generation)
        // Unlike transportReadyState, this check ignores the resume and sequence counters and only
        // checks session identity and the connection.
        if (activeSession === transport && connectionState.value == ConnectionState.Connected) return
        throw CancellationException("Transport replaced")
    }

    // ---- Connection page: adapters, connect, recovery and notices ----

    /** The J2534 adapters [refreshDevices] found, and the one selected on the page. */
    val devices = MutableStateFlow<List<J2534Device>>(emptyList())
    val selectedDevice = MutableStateFlow<J2534Device?>(null)

    /** The protocol the session was found on. */
    val protocolName = MutableStateFlow<String?>(null)

    /** What the connection or the adapter check is doing, or why it failed. */
    val connectionStep = MutableStateFlow<String?>(null)

    /** Why the CALIDs could not be read; null when they were. */
    val calibrationNote = MutableStateFlow<String?>(null)

    /** The notice of a lost, restoring or restored connection; null while there is none. */
    val state = MutableStateFlow<ConnectionNotice?>(null)

    /** The adapter of the last connection, null for the simulation: [reconnect] and the recovery open it again. */
    @Volatile private var lastAdapter: J2534Device? = null
    @Volatile private var recoveryJob: Job? = null

    /** Lists the registered adapters; the selection stays on its driver, else goes to the preferred adapter. */
    fun refreshDevices() {
        val found = DeviceRegistry.listDevices()
        devices.value = found
        selectedDevice.value = found.firstOrNull { it.dllPath == selectedDevice.value?.dllPath }
            ?: AdapterLookup.findAdapter(found, settingsStore.settings.value.preferredAdapterId)
        log("DEVICES found=${found.size}")
    }

    /** Checks [device] without sending anything to the vehicle: its versions and the battery voltage. */
    fun checkAdapter(device: J2534Device) {
        connectionStep.value = localize("Проверка адаптера…", "Checking the adapter…")
        scope.launch(Dispatchers.IO) {
            val result = try {
                val opened = openAdapter(device)
                try {
                    val versions = opened.getInfo()?.let { "FW ${it.fw} · DLL ${it.dll} · API ${it.api} · " }.orEmpty()
                    localize("Адаптер отвечает: ", "The adapter answers: ") + versions + NumberText.formatOneDecimal(opened.readVoltage()) + " V"
                } finally {
                    release(opened)
                }
            } catch (error: Exception) {
                localize("Адаптер не отвечает: ${error.message}", "The adapter does not answer: ${error.message}")
            }
            log("ADAPTER-CHECK adapter=${device.name} result=$result")
            connectionStep.value = result
        }
    }

    /** Connects to [device], then finds the protocol the vehicle answers on. */
    fun connect(device: J2534Device) {
        disconnect()
        lastAdapter = device
        openConnection(device)
    }

    /** Ends the connection at the user's request; a running recovery stops and its notice goes. */
    fun disconnect() {
        recoveryJob?.cancel()
        reconnecting.value = false
        state.value = null
        connectionStep.value = null
        closeConnection()
    }

    /** Retry: connects again to the adapter, or the simulation, of the last connection. */
    fun reconnect() {
        lastAdapter?.let(::connect) ?: startSimulation()
    }

    fun dismissNotice() {
        state.value = null
    }

    /** Shows the diagnostic log of this run in the file manager. */
    fun openJournal() {
        val path = logPath.value ?: return
        scope.launch(Dispatchers.IO) {
            runCatching { FileOpener.revealInFileManager(Path.of(path)) }.onFailure { log("OPEN-LOG error=${it.message}") }
        }
    }

    /** The connection options; they apply from the next connection. */
    fun setDiagnosticMode(settings: ConnectionDiagnostics) {
        diagnosticSettings.value = settings
        log("DIAGNOSTIC-MODE standard=${settings.standardSearch} enhanced=${settings.enhancedSearch} isolated=${settings.isolatedBridge}")
    }

    /**
     * Reconnects after a loss, up to [RECOVERY_ATTEMPTS] times, [RECOVERY_DELAY_MS] apart. The notice
     * turns to Restored, or to Failed with the connection when no attempt connects.
     */
    internal suspend fun startRecovery() {
        repeat(RECOVERY_ATTEMPTS) { attempt ->
            delay(RECOVERY_DELAY_MS)
            log("RECOVERY attempt=${attempt + 1}")
            closeConnection()
            currentCoroutineContext().ensureActive()
            openConnection(lastAdapter)
            val runGeneration = generation.get()
            val outcome = connectionState.first {
                generation.get() != runGeneration || it == ConnectionState.Connected || it == ConnectionState.Failed
            }
            if (outcome == ConnectionState.Connected && generation.get() == runGeneration) {
                reconnecting.value = false
                state.value = ConnectionNotice(NoticeKind.Restored, localize("Связь восстановлена", "Connection restored"), null)
                log("RECOVERY restored")
                return
            }
        }
        reconnecting.value = false
        val reason = connectionStep.value
        closeConnection()
        connectionState.value = ConnectionState.Failed
        state.value = ConnectionNotice(NoticeKind.Failed, localize("Не удалось восстановить связь", "Could not restore the connection"), reason)
        log("RECOVERY failed")
    }

    /** Opens [adapter] in-process when its driver loads in this JVM, else through the bridge process. */
    private fun openAdapter(adapter: J2534Device): PassThruDevice =
        if (adapter.isCompatible) J2534Channel.open(adapter, ::log)
        // The isolated setting gives each driver a bridge process of its own.
        else BridgeClient.open(adapter, ::log, diagnosticSettings.value.isolatedBridge, ::bridgeOutput, null)

    /** Closes the channel and the device; a failing close is ignored. */
    private fun release(device: PassThruDevice) {
        runCatching { device.disconnect() }
        runCatching { device.close() }
    }

    /**
     * Opens [adapter], or the simulated vehicle through [DemoDevice] when it is null, for the current
     * generation and connects its session; a failure ends the connection as failed, with the reason as
     * the step.
     */
    private fun openConnection(adapter: J2534Device?) {
        val runGeneration = generation.get()
        vin.value = null
        calibrationIds.value = emptyList()
        calibrationNote.value = null
        protocolName.value = null
        val simulated = if (adapter == null) DemoDevice(simContext) else null
        demo.value = simulated != null
        connectionState.value = if (reconnecting.value) ConnectionState.Reconnecting else ConnectionState.Connecting
        connectionStep.value = localize("Открытие адаптера…", "Opening the adapter…")
        if (adapter == null) log("SIMULATION-START mode=${simContext.mode} protocol=${simContext.protocol}")
        else log("CONNECT adapter=${adapter.name} dll=${adapter.dllPath} bits=${adapter.dllBitness} in_process=${adapter.isCompatible}")
        connectionJob = scope.launch(Dispatchers.IO) {
            try {
                val opened = simulated?.also { launch { LiveReadLoop(this@DiagnosticController, it).invokeWith(this) } }
                    ?: openAdapter(checkNotNull(adapter))
                if (generation.get() != runGeneration) return@launch release(opened)
                device = opened
                connectSession(opened, runGeneration)
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (generation.get() != runGeneration) return@launch
                log("CONNECT-FAILED error=${error.message}")
                connectionStep.value = error.message ?: error.toString()
                demo.value = false
                connectionState.value = ConnectionState.Failed
            }
        }
    }

    // ---- Live Data: the PID search, live cards and the recording hotkey ----

    /** The running standard search; [cancelStandardSearch] stops it. */
    @Volatile private var searchJob: Job? = null

    /** The selection the live loop reads ([currentSelection]), as the cards show it. */
    val liveDataPids: StateFlow<Set<String>> =
        combine(liveSelection, pending) { _, _ -> currentSelection() }.stateIn(scope, SharingStarted.Eagerly, currentSelection())

    /** The cards of this vehicle (settings and order) and the alert state of each card with an armed alert. */
    val cardLayout = MutableStateFlow(CardLayout())
    val cardAlerts = MutableStateFlow<Map<String, AlertState>>(emptyMap())
    private val cardCache = CardCache(DataPaths.cacheDir.resolve("live_cards.json"))
    private val cardEvaluator = CardEvaluator()

    init {
        // The saved cards follow the vehicle; every live cycle is checked against their alerts.
        scope.launch { vin.collect { cardLayout.value = cardCache.load(it) } }
        scope.launch { sensorReadings.collect(::evaluateCards) }
    }

    private fun evaluateCards(values: Map<String, Double>) {
        val result = cardEvaluator.evaluate(values, ParameterCatalog.activeExtraLabels, cardLayout.value.cards)
        cardAlerts.value = result.states
        if (result.playSound) Toolkit.getDefaultToolkit().beep()
    }

    /** Changes the settings of card [key] and keeps them for this vehicle. */
    fun updateCardSettings(key: String, change: (LiveCardSettings) -> LiveCardSettings) {
        updateCards { it.copy(cards = it.cards + (key to change(it.cards[key] ?: LiveCardSettings.DEFAULT))) }
    }

    private fun updateCards(change: (CardLayout) -> CardLayout) {
        cardCache.save(vin.value, cardLayout.updateAndGet(change))
    }

    /** The builder's pick: the live loop reads it from its next cycle, the settings keep it, the cards take its order. */
    fun setLiveSelection(keys: List<String>) {
        liveSelection.value = keys.toSet()
        pending.value = false
        settingsStore.setLiveSelection(keys.toSet())
        // The UDS cards this vehicle's brand scans confirmed keep their place.
        val brandKeys = Manufacturer.entries.flatMapTo(mutableSetOf()) { scanMemory.load(vin.value, it) }
        updateCards { it.copy(order = keys + it.order.filter { key -> key in brandKeys }) }
    }

    /** Starts the full standard search, or resumes a stopped one after the PIDs it had checked. */
    fun runSearchStep() {
        val session = requireDiagnosticTransport() ?: return
        searchJob?.cancel()
        startDiscovery(session, generation.get(), fullSearch = true)
    }

    /** Stops the standard search; what it found stays, and [runSearchStep] resumes it. */
    fun cancelStandardSearch() {
        cancelRequested = true
        searchJob?.cancel()
    }

    /** The record toggle and its hotkey: ends a running CSV, or starts one while connected. */
    fun toggleRecording() {
        if (running.value) stopRecording()
        else if (connectionState.value == ConnectionState.Connected) startRecordingAsync()
    }

    // ---- Manufacturer live data: the UDS brand scan and TP2.0 groups ----

    /** Per-vehicle memory of the parameters the brand scans confirmed. */
    private val scanMemory = ScanMemory(DataPaths.cacheDir.resolve("brand-scan.properties"))
    /** Per-vehicle memory of the TP2.0 groups found, the groups chosen and their field labels. */
    private val tp20Cache = Tp20Cache(DataPaths.cacheDir.resolve("tp20-groups.json"))

    /** The brand UDS (Mode 22) scan: its progress, then the keys of the parameters it confirmed. */
    val brandScan = MutableStateFlow(BrandSnapshot())
    /** The family the latest brand scan was started for. */
    val selectedBrand = MutableStateFlow<Manufacturer?>(null)
    /** How many parameters earlier scans confirmed on this vehicle, per family. */
    val brandUsageCounts = MutableStateFlow<Map<Manufacturer, Int>>(emptyMap())
    /** The live data source: standard OBD-II, the confirmed brand DIDs or the TP2.0 groups. */
    internal val liveSource = MutableStateFlow(ProtocolKind.OBD)
    /** The TP2.0 group scan and the groups it found. */
    val tp20 = MutableStateFlow(Tp20Snapshot())
    /** The UDS parameters the brand source reads live: the confirmed ones among this vehicle's cards. */
    val brandSelection: StateFlow<List<String>> = combine(cardLayout, brandScan) { layout, brand ->
        layout.order.filter { it in brand.confirmed }
    }.stateIn(scope, SharingStarted.Eagerly, emptyList())
    /** The TP2.0 groups read live, in the order chosen. */
    val selectedGroups = MutableStateFlow<List<Int>>(emptyList())
    /** Field labels of the TP2.0 groups given for this vehicle, by KWP key. */
    val tp20Labels = MutableStateFlow<Map<String, String>>(emptyMap())
    /** True while the adapter is switched to raw CAN for TP2.0; OBD-II requests wait meanwhile. */
    val recording = MutableStateFlow(false)
    /** The DIDs the latest brand scan confirmed; the brand source polls them. */
    @Volatile private var brandDids: List<EnhancedDid> = emptyList()
    @Volatile private var scanJob: Job? = null
    /** The loop of the live source: started on connect, replaced by [switchMode]. */
    @Volatile private var sourceJob: Job? = null
    /** Opens OBD-II again after TP2.0; a new source waits for it. */
    @Volatile private var restoreJob: Job? = null
    /** The TP2.0 channel of a session, made by [getOrCreateSource]. */
    @Volatile private var sourceEntry: Pair<DiagnosticSession, ErrorDetail>? = null

    init {
        // Each connection starts from what the scan memories hold for its vehicle.
        scope.launch {
            connectionState.collect { if (it == ConnectionState.Connected) restoreScanMemory(vin.value) }
        }
    }

    private fun restoreScanMemory(vehicle: String?) {
        liveSource.value = ProtocolKind.OBD
        brandScan.value = BrandSnapshot()
        brandDids = emptyList()
        brandUsageCounts.value = Manufacturer.entries.associateWith { scanMemory.load(vehicle, it).size }
        val memory = tp20Cache.load(vehicle)
        tp20.value = memory?.let {
            Tp20Snapshot(phase = Tp20Phase.DONE, checked = 255, found = it.probe.groups.size, data = it.probe, fromMemory = true)
        } ?: Tp20Snapshot()
        selectedGroups.value = memory?.selected.orEmpty()
        tp20Labels.value = memory?.labels.orEmpty()
        FieldLabels.setProviderAndOverrides(memory?.probe, tp20Labels.value)
        ParameterCatalog.refresh()
    }

    /** Scans the UDS (Mode 22) DIDs of [brand]; on VAG the TP2.0 measuring groups follow. */
    fun startScan(brand: Manufacturer) {
        val session = requireDiagnosticTransport() ?: return
        if (scanJob?.isActive == true) return
        if (recording.value) {
            log(localize("Сначала переключите источник на OBD-II", "Switch the source to OBD-II first"))
            return
        }
        val runGeneration = generation.get()
        selectedBrand.value = brand
        scanJob = scope.launch {
            scanBrand(session, brand)
            if (brand == Manufacturer.VAG && generation.get() == runGeneration) scanTp20(session)
        }
    }

    /** Stops the running scan. */
    fun stop() {
        scanJob?.cancel()
    }

    private suspend fun scanBrand(session: DiagnosticSession, brand: Manufacturer) {
        val vehicle = vin.value
        val remembered = scanMemory.load(vehicle, brand)
        val definitions = SensorCatalog.getDefinitionsFor(brand)
        val catalog = UdsCatalog.forManufacturer(brand)
        // The catalog's DIDs that the built-in definitions do not already read.
        val raw = catalog?.rawGroups.orEmpty()
            .filter { group -> definitions.none { it.identifiers == group.identifiers && it.did == group.did } }
        val total = definitions.size + raw.size
        brandScan.value = BrandSnapshot(brand, ScanPhase.SCANNING, total = total, remembered = remembered.size)
        fun progress(checked: Int, found: Int) = brandScan.update { it.copy(checked = checked, found = found) }
        try {
            val curated = DidScanner(session::readDids, selector = SelectHandlerRef(ReadingValidator)::selectHandler)
                .scan(definitions, { it.rawReason == null }) { done, _, verified -> progress(done, verified) }
            val found = curated.confirmedFrames.size
            val fromCatalog = catalog?.let { SelectBrandRef(it) }?.let { ref ->
                DidScanner(session::readDids, session = BrandContext(fuel = curated.fuel), selector = ref::selectBrand)
                    .scan(raw, { true }) { done, _, verified -> progress(definitions.size + done, found + verified) }
            }
            val confirmed = curated.confirmedFrames + fromCatalog?.confirmedFrames.orEmpty()
            val keys = confirmed.flatMap { did -> did.fields.map(did::getFieldId) }.toSet()
            brandDids = confirmed
            SensorCatalog.setOverrideDefinitions(confirmed)
            ParameterCatalog.refresh()
            if (keys.isNotEmpty()) {
                scanMemory.save(vehicle, brand, keys)
                brandUsageCounts.update { it + (brand to keys.size) }
            }
            val results = listOfNotNull(curated, fromCatalog)
            brandScan.value = BrandSnapshot(
                family = brand,
                phase = ScanPhase.DONE,
                checked = total,
                total = total,
                found = confirmed.size,
                confirmed = keys,
                remembered = remembered.size,
                requests = results.sumOf { it.count },
                scanMs = results.sumOf { it.timestamp },
                batch = results.flatMap { it.counts.values }.maxOrNull() ?: 0,
                noAnswer = brand.takeIf { keys.isEmpty() },
            )
            log("BRAND-SCAN family=$brand dids=${confirmed.size} params=${keys.size} requests=${results.sumOf { it.count }}")
        } catch (error: CancellationException) {
            brandScan.update { it.copy(phase = ScanPhase.IDLE) }
            throw error
        } catch (error: Exception) {
            log("BRAND-SCAN error=${error.message}")
            brandScan.update { it.copy(phase = ScanPhase.FAILED, notice = error.message) }
        }
    }

    /** Reads the ECU's identification and every measuring group over TP2.0, then returns to OBD-II. */
    private suspend fun scanTp20(session: DiagnosticSession) {
        val context = currentCoroutineContext()
        var engine: ErrorDetail? = null
        var rawCan = false
        tp20.value = Tp20Snapshot(phase = Tp20Phase.SCANNING)
        // The live source stops while the adapter is on raw CAN; it goes on once OBD-II is back.
        sourceJob?.cancelAndJoin()
        try {
            session.startRawCanListening(listOf(0x201, 0x300))
            rawCan = true
            recording.value = true
            val channel = getOrCreateSource(session) { context.ensureActive() }
            engine = channel
            if (session.withRawCan { channel.open() } != ErrorDetail.QueueResult.OPENED) {
                tp20.value = Tp20Snapshot(phase = Tp20Phase.NO_ANSWER)
                return
            }
            session.withRawCan { channel.request(ResponseParser.initRequest()) }
            // 1A 9B answers 5A 9B, then the part number and the description in ASCII, padded with spaces.
            val ident = session.withRawCan { channel.request(listOf(0x1A, 0x9B)) }.orEmpty().drop(2)
            val names = String(ByteArray(ident.size) { ident[it].toByte() }, Charsets.US_ASCII)
                .trim().split(Regex(" {2,}"))
            val result = GroupScanner(
                read = { group -> session.withRawCan { channel.request(ResponseParser.groupRequest(group)) } },
                recover = { session.withRawCan { channel.disconnect(); channel.open() == ErrorDetail.QueueResult.OPENED } },
                log = ::log,
            ).scan(before = { context.ensureActive() }) { checked, found ->
                tp20.update { it.copy(checked = checked, found = found) }
            }
            val (rpm, speed) = Tp20ProbeData.findRpmAndSpeed(result.groups)
            val part = names.first()
            val probe = Tp20ProbeData(result.groups, part, names.drop(1).joinToString(" "), rpm, speed, System.currentTimeMillis())
            val key = vin.value ?: part
            val memory = tp20Cache.load(key)
            // The groups chosen last time on this vehicle come back, as far as the ECU still has them.
            val selected = (memory?.selected ?: selectedGroups.value).filter { probe.findGroup(it) != null }
            val labels = memory?.labels ?: tp20Labels.value
            if (result.groups.isNotEmpty()) tp20Cache.store(key, Tp20Memory(probe, selected, labels))
            selectedGroups.value = selected
            tp20Labels.value = labels
            FieldLabels.setProviderAndOverrides(probe, labels)
            ParameterCatalog.refresh()
            tp20.value = Tp20Snapshot(
                phase = if (result.groups.isEmpty()) Tp20Phase.NO_ANSWER else Tp20Phase.DONE,
                checked = tp20.value.checked,
                found = result.groups.size,
                data = probe.takeIf { result.groups.isNotEmpty() },
                notice = if (result.complete) null else localize("Поиск групп прерван", "The group search was interrupted"),
            )
            log("TP20-SCAN part=$part groups=${result.groups.map { it.number }} complete=${result.complete}")
        } catch (error: CancellationException) {
            tp20.update { it.copy(phase = Tp20Phase.IDLE) }
            throw error
        } catch (error: Exception) {
            log("TP20-SCAN error=${error.message}")
            tp20.update { it.copy(phase = Tp20Phase.FAILED, notice = error.message) }
        } finally {
            withContext(NonCancellable) { ScanJob(this@DiagnosticController, session, { engine }, { rawCan }).runScan() }
        }
    }

    /** The TP2.0 channel of [session] to the engine ECU; [check] runs while it waits for frames. */
    internal fun getOrCreateSource(session: DiagnosticSession, check: () -> Unit): ErrorDetail {
        sourceEntry?.let { (owner, channel) -> if (owner === session) return channel }
        return ErrorDetail(Tp20Channel(checkNotNull(device), ::trace), ::log, check).also { sourceEntry = session to it }
    }

    /**
     * Closes [engine] and forgets the TP2.0 channel of [session]. When the adapter was switched to raw
     * CAN ([rawCan]), OBD-II is opened again and the live source goes on.
     */
    internal fun closeSourceEntry(session: DiagnosticSession, engine: ErrorDetail?, rawCan: Boolean, reason: String) {
        engine?.let { runCatching { session.withRawCan { it.disconnect() } } }
        if (sourceEntry?.first === session) sourceEntry = null
        if (!rawCan) return
        val runGeneration = generation.get()
        if (activeSession === session) {
            log("TP20-MODE obd: $reason")
            restoreJob = scope.launch { reopenObd(session, runGeneration) }
        }
        recording.value = false
    }

    private suspend fun reopenObd(old: DiagnosticSession, runGeneration: Long) {
        val current = device ?: return
        val session = try {
            ProtocolDiscovery(current, ::log, ::trace).discover(null, emptySet())
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            log("PROTOCOL-DISCOVERY error=${error.message}")
            null
        }
        if (generation.get() != runGeneration || activeSession !== old) return
        if (session == null) {
            handleConnectionLoss(IllegalStateException("OBD-II did not answer after TP2.0"), runGeneration)
            return
        }
        session.setLogSink(::log)
        activeSession = session
        startSource(liveSource.value)
    }

    /** Selects the live data source; the loop of the previous one stops first. */
    internal fun switchMode(kind: ProtocolKind) {
        if (liveSource.value == kind) return
        liveSource.value = kind
        log("LIVE-SOURCE $kind")
        startSource(kind)
    }

    private fun startSource(kind: ProtocolKind) {
        val previous = sourceJob
        // Cancelled here, not in the new job: a source still waiting for the restore that calls
        // this must not start once that restore ends.
        previous?.cancel()
        sourceJob = scope.launch {
            previous?.join()
            restoreJob?.join()
            val session = requireDiagnosticTransport() ?: return@launch
            val current = device ?: return@launch
            val runGeneration = generation.get()
            scanning.value = true
            when (kind) {
                ProtocolKind.OBD -> LiveSessionLoop(current, session, this@DiagnosticController, runGeneration).invokeWith(this)
                ProtocolKind.BRAND -> pollBrand(session, runGeneration)
                ProtocolKind.TP20 -> tp20.value.data?.let { pollTp20(session, it, runGeneration) }
            }
        }
    }

    private suspend fun pollBrand(session: DiagnosticSession, runGeneration: Long) {
        try {
            DidBatchScheduler(
                ecus = brandDids,
                readRequest = session::readDids,
                latestValues = sensorReadings,
                rateFlow = liveRate,
                logger = ::log,
                onSnapshot = ::recordLiveSample,
                onReport = { rate -> brandScan.update { it.copy(rate = rate) } },
                isCurrent = { generation.get() == runGeneration && activeSession === session },
            ).runScan { brandSelection.value.toSet() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            if (generation.get() == runGeneration && activeSession === session) {
                log(error.message.orEmpty())
                if (isTransient(error)) handleConnectionLoss(error, generation = runGeneration)
            }
        } finally {
            if (generation.get() == runGeneration) scanning.value = false
        }
        // The loop stopped by itself (no answer, an error): live data goes back to OBD-II.
        if (currentCoroutineContext().isActive && generation.get() == runGeneration) switchMode(ProtocolKind.OBD)
    }

    private suspend fun pollTp20(session: DiagnosticSession, probe: Tp20ProbeData, runGeneration: Long) = coroutineScope {
        val engine = Ref.ObjectRef<ErrorDetail?>()
        val rawCan = Ref.BooleanRef()
        try {
            rawCan.element = true
            LiveDataLoop(session, this@DiagnosticController, probe, runGeneration).run(this)
        } finally {
            // A loop that stopped by itself (no answer, an error) leaves live data to OBD-II.
            if (isActive) liveSource.value = ProtocolKind.OBD
            engine.element = sourceEntry?.takeIf { it.first === session }?.second
            StopLiveAction(this@DiagnosticController, session, engine, rawCan).invokeWith()
        }
    }

    /** Switches the simulated ECU between UDS and VAG TP2.0 (null: UDS). */
    fun setProtocol(protocol: ProtocolType?) {
        updateSession { it.protocol = protocol ?: ProtocolType.UDS }
    }

    /** What the live source reads, the columns of a CSV: the OBD-II selection, the UDS pick or the chosen groups' fields. */
    private fun liveKeys(): Set<String> = when (liveSource.value) {
        ProtocolKind.OBD -> currentSelection()
        ProtocolKind.BRAND -> brandSelection.value.toSet()
        ProtocolKind.TP20 -> selectedGroups.value.flatMapTo(linkedSetOf()) { number ->
            // Only value fields are read live; text fields give no number.
            tp20.value.data?.findGroup(number)?.fields.orEmpty().filter { it.kind == PidDecoder.Kind.VALUE }
                .map { KwpNames.formatField(number, it.index) }
        }
    }

    /** The brand builder's pick: the brand source reads it, and this vehicle's cards keep it. */
    fun setBrandSelection(keys: List<String>) {
        val confirmed = brandScan.value.confirmed
        updateCards { it.copy(order = it.order.filter { key -> key !in confirmed } + keys) }
    }

    /** The TP2.0 groups to read live; kept for this vehicle with the groups found. */
    fun selectGroups(groups: List<Int>) {
        selectedGroups.value = groups
        val probe = tp20.value.data ?: return
        tp20Cache.store(vin.value ?: probe.ecuPart, Tp20Memory(probe, groups, tp20Labels.value))
    }

    // ---- DTC page: codes, clear, vehicle info, monitor tests, reports ----

    /** MIL lamp and confirmed-code count per ECU (Mode 01 PID 01), read with the codes. */
    val milStatus = MutableStateFlow<Map<Int, MilStatus>>(emptyMap())

    /** The ECU information (Mode 09) of the last read, and the CALIDs per ECU read at connect. */
    val vehicleInfo = MutableStateFlow(VehicleInfoSnapshot())
    val ecuAddresses = MutableStateFlow<Map<Int, List<String>>>(emptyMap())

    /** The monitor tests (Mode 06) of the last read. */
    val monitorTests = MutableStateFlow(SelfTestSnapshot())

    /** The folder the DTC report PDFs are saved in. */
    val reportDir: Path get() = DataPaths.dtcReportsDir

    /** Reads the stored, pending and permanent codes again on the active connection. */
    fun readDtcs() {
        val session = requireDiagnosticTransport() ?: return
        val runGeneration = generation.get()
        scope.launch { readDtcs(session, runGeneration) }
    }

    /**
     * Mode 04, after the user confirmed it: erases the codes and freeze frames, then reads the
     * codes again, so the page shows what the ECUs hold now.
     */
    fun clearDtcs() {
        val session = requireDiagnosticTransport() ?: return
        val runGeneration = generation.get()
        // A freeze-frame read still running would bring back frames of the erased codes.
        sequenceCounter.incrementAndGet()
        freezeJob?.cancel()
        operationInProgress.value = true
        scope.launch {
            try {
                val reply = requestMutex.withLock { session.clearDtcs() }
                log("DTC-CLEAR confirmed=${reply.values.keys.joinToString(",") { "%X".format(it) }} refused=${reply.negatives}")
                freezeData.value = DtcFreezeData()
                freezeSnapshot.value = null
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                log("DTC-CLEAR error=${error.message}")
                operationInProgress.value = false
                if (isTransient(error)) handleConnectionLoss(error, generation = runGeneration)
                return@launch
            }
            readDtcs(session, runGeneration)
        }
    }

    /** MIL on (bit 7) and the confirmed-code count (bits 0–6) of PID 01 byte A, per ECU. */
    private fun readMilStatus(session: DiagnosticSession): Map<Int, MilStatus> =
        session.readPid(0x01, 0x01, 500).values.mapNotNull { (ecu, payloads) ->
            payloads.firstOrNull { it.size >= 3 }?.let { ecu to MilStatus(it[2].toInt() and 0x80 != 0, it[2].toInt() and 0x7F) }
        }.toMap()

    /** Reads the ECU information (Mode 09) of every ECU into [vehicleInfo]. */
    fun readVehicleInfo() = readDiagnosticInfo(DiagnosticInfoType.VEHICLE_INFO) { reader ->
        reader.readVehicleInfo { vehicleInfo.value = it }
    }

    /** Reads the monitor tests (Mode 06) into [monitorTests]. */
    fun readSelfTests() = readDiagnosticInfo(DiagnosticInfoType.SELF_TESTS) { reader ->
        reader.readSelfTests { monitorTests.value = it }
    }

    /**
     * Runs one read of [kind] on the active connection, with its progress in [diagnosticReader].
     * Like a freeze-frame read, it replaces the read still running, and [cancelDiagnosticRead]
     * stops it.
     */
    private fun readDiagnosticInfo(kind: DiagnosticInfoType, read: suspend (VehicleInfoReader) -> Unit) {
        val transport = requireDiagnosticTransport() ?: return
        val runGeneration = generation.get()
        val sequence = sequenceCounter.incrementAndGet()
        freezeJob?.cancel()
        readerProgress.value = DiagnosticReadProgress(kind, running = true)
        freezeJob = scope.launch {
            val reader = VehicleInfoReader(
                connection = transport,
                logger = ::log,
                pacing = { transportWatcher(runGeneration, transport) },
                progress = { index, total, status ->
                    if (sequenceCounter.get() == sequence) readerProgress.value = DiagnosticReadProgress(kind, true, index, total, status)
                },
            )
            var message: String? = localize("Чтение отменено", "Reading cancelled")
            try {
                read(reader)
                message = localize("Чтение завершено", "Reading complete")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                message = error.message
                if (isTransient(error)) handleConnectionLoss(error, generation = runGeneration)
            } finally {
                if (sequenceCounter.get() == sequence) readerProgress.value = DiagnosticReadProgress(kind, message = message)
            }
        }
    }

    // ---- Power runs ----

    /** The power run of the Power page, in the same [PowerStore] as the page's StageSession. */
    val powerRun = PowerRunRecorder(logLibrary, powerStore)

    /** Starts or stops the power run; the live loops feed it rpm and speed. */
    fun onPowerChanged(enabled: Boolean) {
        if (enabled) powerRun.start(simulation, vin.value.orEmpty(), calibrationIds.value.joinToString(","))
        else powerRun.stop()
    }

    /** 按 PID 升序比较。 */
    class ByIntValueComparator : Comparator<PidCatalog.PidInfo> {
        override fun compare(a: PidCatalog.PidInfo, b: PidCatalog.PidInfo): Int = compareValues(a.pid, b.pid)
    }

    class StandardDiscoveryJob(
        private val transport: DiagnosticSession,
        private val controller: DiagnosticController,
        private val fullSearch: Boolean,
        private val generation: Long,
        private val sampleTime: Long
    ) : suspend (CoroutineScope) -> Unit {
        override suspend fun invoke(scope: CoroutineScope) {
            // Names that normalize to null are dropped, and duplicates collapse into one entry.
            val ecusToScan = controller.selectedEcus().mapNotNull { EcuNames.normalize(it) }.toSet()
            // Grouped probing is off when the system property is "true", when an earlier run on
            // this controller disabled it, or when the profile forces single-PID probes.
            val groupedProbe = !java.lang.Boolean.getBoolean("txsd.disableGroupedProbe") &&
                !controller.groupedProbeDisabled &&
                controller.probeProfile?.groupedProbeUnsafe != true
            // The audit runs only when the profile requires it, and never together with forced
            // single-PID probing.
            val auditGroupedProbe = controller.probeProfile?.groupedProbeVerified == false &&
                controller.probeProfile?.groupedProbeUnsafe != true
            val s = StandardPidDiscovery(
                transport,
                controller.pidDatabase,
                ::onProgress,
                ::onMapsChanged,
                controller::log,
                fullSearch = fullSearch,
                ecus = ecusToScan,
                groupedProbe = groupedProbe,
                onGroupedProbeDisabled = ::disableGroupedProbe,
                auditGroupedProbe = auditGroupedProbe,
                resumeFrom = if (fullSearch) controller.fullScanState.value.checkpoint ?: 0 else 0,
                onGroupedProbeVerified = ::markGroupedProbeVerified
            )
            try {
                s.run({ liveDataActive() }, { canProbe() }) {
                    controller.waitForGeneration(generation)
                    // Checked before each probe, so a replaced or disconnected transport stops the
                    // run instead of sending requests on the old link.
                    if (controller.activeSession !== transport || controller.connectionState.value != ConnectionState.Connected) {
                        throw CancellationException("Transport replaced")
                    }
                }
            } catch (cancellation: CancellationException) { throw cancellation } catch (exception: Exception) {
                controller.log("STANDARD-DISCOVERY: ${exception.message}")
                if (controller.generation.get() == generation && isTransient(exception)) controller.handleConnectionLoss(exception, generation = generation)
            } finally {
                // Only the run that still matches the current generation, transport and sample
                // time may finish discovery. A run that was superseded leaves the state to the
                // newer one.
                if (controller.generation.get() == generation && controller.activeSession === transport && sampleTime == controller.lastSampleTime) controller.finishDiscovery()
            }
            // Skipped when cancellation escapes, because the rethrow leaves the method before this
            // line.
            controller.log("STANDARD-DISCOVERY generation=$generation state=${s.summary.state} maps=${s.summary.maps} checked=${s.summary.checked}/${s.summary.total} added=${s.summary.added}")
        }

        private fun onProgress(progress: DiscoverySnapshot) {
            // Progress from an old generation, transport or sample, or after disconnect, is
            // dropped so it cannot overwrite newer status.
            if (controller.generation.get() == generation && controller.activeSession === transport &&
                sampleTime == controller.lastSampleTime && controller.connectionState.value == ConnectionState.Connected
            ) {
                controller.discoveryProgress.value = progress
                // For example, if discovery reports COMPLETE while the full scan has a checkpoint
                // with 40 of 100 checked and is not running, the result is INTERRUPTED.
                if (progress.isTerminal) {
                    // 发现结束时，结合全量扫描的状态得出最终状态
                    controller.searchStatus.value = controller.searchStatus.value.copy(
                        state = if (progress.state != DiscoveryState.COMPLETE) progress.state
                        else if (fullSearch) DiscoveryState.COMPLETE
                        else if (controller.fullScanState.value.isRunning) DiscoveryState.RUNNING
                        else if (controller.fullScanState.value.checkpoint != null &&
                            controller.fullScanState.value.checked < controller.fullScanState.value.total
                        ) DiscoveryState.INTERRUPTED
                        else DiscoveryState.COMPLETE
                    )
                }
            }
        }

        private fun onMapsChanged() {
            if (controller.generation.get() == generation && controller.activeSession === transport &&
                controller.connectionState.value == ConnectionState.Connected
            ) {
                val maps = transport.pidMaps
                controller.pidMaps.value = maps
                // Union over all ECUs, so a PID supported by several ECUs appears once.
                controller.supportedPids.value = maps.values.flatten().toSet()
                controller.applyPidMaps(transport)
            }
        }

        // A CSV recording of the live cards pauses the full search ("Paused: CSV").
        private fun liveDataActive(): Boolean =
            controller.running.value && controller.liveDataPids.value.isNotEmpty()

        /**
         * Probing pauses while another request holds the mutex, while an operation is running, or
         * when discovery is off or cancel was requested.
         */
        private fun canProbe(): Boolean =
            !controller.requestMutex.isLocked && !controller.operationInProgress.value &&
                controller.discoveryEnabled && !controller.cancelRequested

        fun markGroupedProbeVerified() {
            controller.groupedProbeVerified = true
            controller.log("GROUPED-PROBE-VERIFIED; next full searches on this vehicle skip the audit")
        }

        fun disableGroupedProbe(ecus: Set<Int>) {
            controller.groupedProbeDisabled = true
            controller.log("GROUPED-PROBE-DISABLED ecus=${ecus.joinToString(", ") { it.toHex() }}; next full searches on this vehicle use one-PID probes")
        }

        private fun Int.toHex(): CharSequence {
            // Uppercase hex with no prefix or padding; 2016 becomes "7E0".
            return "%X".format(this)
        }
    }

    private companion object {
        /** How many stored log lines [messages] keeps. */
        const val MESSAGE_LIMIT = 500
        const val RECOVERY_ATTEMPTS = 3
        const val RECOVERY_DELAY_MS = 2_000L
    }
}
