/*
 * Wires a LiveSampler to the controller's readings, rate, logging and recovery state, then runs
 * its loop until it returns or throws. Callbacks write to the controller only while the generation
 * captured at construction still equals the controller's, so a loop from a replaced connection
 * cannot overwrite newer state. Status updates and the session-active check also require this
 * exact session to be the active one.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.bridge.NoLiveDataException
import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.diagnostics.DiagnosticSession
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope

// Runs the live data poller for one connection generation; the scanning flag is cleared when it ends.
internal class LiveSessionLoop(
    private val device: PassThruDevice,
    private val session: DiagnosticSession,
    private val controller: DiagnosticController,
    private val generation: Long,
) {
    suspend fun invokeWith(scope: CoroutineScope) {
        try {
            // autoRecover is evaluated once here, so later changes to scanDisabled do not reach
            // this poller.
            val poller = LiveSampler(
                device = device,
                session = session,
                liveValues = controller.sensorReadings,
                rateState = controller.liveRate,
                logSink = controller::log,
                autoRecover = !controller.scanDisabled.value,
                onValues = { liveValues ->
                    if (controller.generation.get() == generation) controller.freshValues.value = liveValues
                    if (controller.generation.get() == generation && liveValues.keys.any { it in StatusCodeSet.CODES }) controller.powerRun.record(liveValues["0C"], liveValues["0D"])
                },
                metricsProvider = { controller.enhancedPoller },
                onResult = controller::recordLiveSample,
                // Live request time pays off the back-off of the freeze-frame requests.
                onLatency = { elapsedNs -> controller.freezeFrameLimiter.reduceDebt(elapsedNs) },
                onStatus = { name ->
                    if (controller.generation.get() == generation && controller.activeSession === session) {
                        controller.linkStatus.value = name
                    }
                },
                isSessionActive = {
                    controller.generation.get() == generation
                        && controller.activeSession === session
                        && controller.connectionState.value == ConnectionState.Connected
                },
            )
            // A function reference is passed, not a value, so the poller can read the selection
            // current at each call.
            poller.runLoop(controller::currentSelection)
        } catch (error: CancellationException) {
            // Rethrown so cancellation propagates instead of being handled as a lost connection.
            throw error
        } catch (error: Exception) {
            // Errors from a replaced generation or session are dropped; other errors end the
            // connection, which logs them (CONNECTION-LOST).
            if (controller.generation.get() == generation && controller.activeSession === session) {
                // No live data is only logged, with an empty message if none is set, and the
                // connection stays up.
                if (error is NoLiveDataException) {
                    controller.log(error.message ?: "")
                } else {
                    controller.handleConnectionLoss(error, generation = generation)
                }
            }
        } finally {
            // Only the current generation clears the flag, so a late-ending old loop cannot reset
            // a newer scan.
            if (controller.generation.get() == generation) controller.scanning.value = false
        }
    }
}
