package com.talvitia.desktop.session

import com.talvitia.desktop.bridge.isTransient
import com.talvitia.desktop.diagnostics.DiagnosticInfoType
import com.talvitia.desktop.diagnostics.DiagnosticReadProgress
import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.diagnostics.FreezeFrameSnapshot
import com.talvitia.desktop.diagnostics.VehicleInfoReader
import com.talvitia.desktop.locale.localize
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class DiagnosticController : Controller() {

    private val readerConfig = MutableStateFlow(DiagnosticReadProgress())

    private val scanning = MutableStateFlow(false)

    val diagnosticReader: StateFlow<DiagnosticReadProgress?> = readerConfig

    /**
     * Enhanced reads are refused while streaming. Plain reads only need the lock free, no
     * reconnect and recording allowed.
     */
    private fun isFreezeReadAllowed(enhanced: Boolean): Boolean =
        !stateLock.isLocked && !reconnecting.value &&
            recordingAllowed() &&
            (!enhanced || !streaming)

    private fun readFreezeFrames(enhanced: Boolean, requestedFields: Map<Int, Set<String>>) {
        val frame = selectedFreeze.value.toIntOrNull() ?: return
        val trackedEcu = stateLock.ecus
            .firstOrNull { it.id == stateLock.active }
            ?: return
        // Only controllers with a group number from 1 to 10 are read. Others get the notice in
        // both the filter state and the progress.
        if (trackedEcu.groupNumber !in 1..10) {
            val message = localize(
                "Стоп-кадры читаются только для активного автоматически распознанного контроллера.",
                "Freeze frames can be read only for an automatically detected active controller.",
            )
            filterState.value = filterState.value.copy(notice = message)
            readerConfig.value = readerConfig.value.copy(message = message)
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
        scope.launch(Dispatchers.Unconfined) {
            val deadline = System.nanoTime() + timeoutMs * 1_000_000L
            val reader = VehicleInfoReader(
                transport = transport,
                onLog = { message -> log(message) },
                ensureCurrent = { transportReadyState(runGeneration, transport, revision, sequence) },
                markActivity = { sourceRegistry.recordAttempt(it, scanning.value && selectedDevices.value.isNotEmpty()) },
                onFrameProgress = { index, total, status ->
                    publishFreezeFrame(runGeneration, transport, revision, sequence, index, total, status)
                },
                acquireSource = {
                    log("FREEZE-QUEUE locked=${stateLock.isLocked} dtc_scan=${reconnecting.value} ${sourceRegistry.describe()}")
                    val granted = sourceRegistry.acquire(
                        autoScanActive = { scanning.value && selectedDevices.value.isNotEmpty() },
                        deadlineNanos = deadline,
                        isCurrent = { isFreezeReadAllowed(enhanced) },
                        ensureCurrent = { transportReadyState(runGeneration, transport, revision, sequence) },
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
                filterState.value = filterState.value.withPartialNotice()
                readerConfig.value = readerConfig.value.copy(
                    active = false,
                    message = localize("Чтение завершено", "Reading complete"),
                )
                log("DTC-FREEZE-END revision=$revision frame=$frame result=COMPLETE")
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                if (isSameSession(runGeneration, transport, revision, sequence)) {
                    filterState.value = filterState.value.copy(
                        notice = error.message ?: localize(
                            "Не удалось прочитать стоп-кадры",
                            "Could not read freeze frames",
                        ),
                    )
                    readerConfig.value = readerConfig.value.copy(message = error.message)
                    if (error.isTransient) {
                        handleRecoveryFailure(error, generation = runGeneration)
                    }
                }
                log("DTC-FREEZE-END revision=$revision frame=$frame result=ERROR error=${error.message}")
            } finally {
                // If no error notice was set and the job is no longer active, the read is reported
                // as cancelled. Snapshots already added stay in the list.
                if (isSameSession(runGeneration, transport, revision, sequence)) {
                    filterState.value = filterState.value.withPartialNotice(
                        filterState.value.notice ?: if (currentCoroutineContext().isActive) null
                        else localize(
                            "Чтение отменено; полученные данные сохранены",
                            "Reading cancelled; the received data is kept",
                        )
                    )
                    // Another kind of read may have replaced the progress object meanwhile. Only a
                    // freeze-frame progress is marked inactive.
                    if (readerConfig.value.kind == DiagnosticInfoType.FREEZE_FRAME) {
                        readerConfig.value = readerConfig.value.copy(active = false)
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
        timing.value = snapshot
        // A new snapshot replaces any earlier one with the same frame number, and the list stays
        // sorted by frame.
        filterState.value = filterState.value.let { state ->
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
        readerConfig.value = DiagnosticReadProgress(
            kind = DiagnosticInfoType.FREEZE_FRAME,
            active = true,
            current = index,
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
}
