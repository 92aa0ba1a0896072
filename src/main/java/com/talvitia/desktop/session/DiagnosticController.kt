package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticTransport
import com.talvitia.desktop.diagnostics.DiscoveryProgress
import com.talvitia.desktop.diagnostics.DiscoveryState
import com.talvitia.desktop.diagnostics.EcuNames
import com.talvitia.desktop.diagnostics.PidInfo
import com.talvitia.desktop.diagnostics.StandardPidDiscovery
import com.talvitia.desktop.util.ConnectionErrors
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.CancellationException

/** 诊断控制器。 */
class DiagnosticController {

    /** 按 PID 升序比较。 */
    class ByIntValueComparator : Comparator<PidInfo> {
        override fun compare(a: PidInfo, b: PidInfo): Int = compareValues(a.pid, b.pid)
    }

    /** 执行一次搜索步骤。 */
    class SearchStepRetryLambda(
        private val controller: DiagnosticController,
        private val generation: Long,
        private val transport: DiagnosticTransport,
        private val startedAt: Long,
        private val deadlineAt: Long
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            controller.runSearchStep(generation, transport, startedAt, deadlineAt)
        }
    }

    /** 执行一次搜索步骤。 */
    class SearchStepLambda(
        private val controller: DiagnosticController,
        private val generation: Long,
        private val transport: DiagnosticTransport,
        private val startedAt: Long,
        private val deadlineAt: Long
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            controller.runSearchStep(generation, transport, startedAt, deadlineAt)
        }
    }

    /** 指向 log 的函数引用。 */
    class LogReference(
        private val controller: DiagnosticController
    ) : (String) -> Unit {
        override fun invoke(message: String) = controller.log(message)
    }

    /** 指向 log 的函数引用。 */
    class TraceReference2(
        private val controller: DiagnosticController
    ) : (String) -> Unit {
        override fun invoke(message: String) = controller.log(message)
    }

    /** 等待传输就绪；若传输已被替换或连接已断开则取消。 */
    class TransportCheckWaiter(
        private val controller: DiagnosticController,
        private val loadGeneration: Long,
        private val transport: DiagnosticTransport
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            controller.awaitTransportReady(loadGeneration)
            // The check uses identity, so an equal but different transport still cancels.
            if (controller.activeSession === transport && controller.connectionState.value == ConnectionState.Connected) {
                return
            }
            throw CancellationException("Transport replaced")
        }
    }

    /** 等待传输就绪；若传输已被替换或连接已断开则取消。 */
    class TransportReadyWaiter(
        private val controller: DiagnosticController,
        private val loadGeneration: Long,
        private val transport: DiagnosticTransport
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            controller.awaitTransportReady(loadGeneration)
            if (controller.activeSession === transport && controller.connectionState.value == ConnectionState.Connected) {
                return
            }
            throw CancellationException("Transport replaced")
        }
    }

    /** 等待传输就绪。 */
    class ReadyWaiter(
        private val controller: DiagnosticController,
        private val loadGeneration: Long
    ) : suspend () -> Unit {
        override suspend fun invoke() {
            controller.awaitTransportReady(loadGeneration)
        }
    }

    /** 标准 PID 发现任务；仅当代次与传输未变时才更新状态。 */
    class StandardDiscoveryJob(
        private val transport: DiagnosticTransport,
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
                controller.probeProfile?.forceSinglePid != true
            // The audit runs only when the profile requires it, and never together with forced
            // single-PID probing.
            val auditGroupedProbe = controller.probeProfile?.requiresGroupedAudit == true &&
                controller.probeProfile?.forceSinglePid != true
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
                onGroupedProbeVerified = ::markGroupedProbeVerified
            )
            try {
                s.run({ liveDataActive() }, { canProbe() }) {
                    controller.awaitTransportReady(generation)
                    // Checked before each probe, so a replaced or disconnected transport stops the
                    // run instead of sending requests on the old link.
                    if (controller.activeSession !== transport || controller.connectionState.value != ConnectionState.Connected) {
                        throw CancellationException("Transport replaced")
                    }
                }
            } catch (cancellation: CancellationException) { throw cancellation } catch (exception: Exception) {
                controller.log("STANDARD-DISCOVERY: ${exception.message}")
                if (controller.generation.get() == generation && ConnectionErrors.isTransient(exception)) controller.handleConnectionLoss(exception, generation = generation)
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

        private fun onProgress(progress: DiscoveryProgress) {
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

        private fun liveDataActive(): Boolean =
            controller.liveDataEnabled.value && controller.liveDataPids.value.isNotEmpty()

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
}
