package com.talvitia.desktop.session

import com.talvitia.desktop.bridge.NoLiveDataException
import com.talvitia.desktop.bridge.isTransient
import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.cache2.ErrorDetail
import com.talvitia.desktop.cache2.ErrorDetail.QueueResult
import com.talvitia.desktop.cache2.MeasurementReader
import com.talvitia.desktop.cache2.ResponseParser
import com.talvitia.desktop.cache2.Tp20Exception
import com.talvitia.desktop.cache2.Tp20ProbeData
import com.talvitia.desktop.locale.localize
import java.util.concurrent.CancellationException
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield

/** Continuous live-data loop over the TP2.0 channel. */
internal class LiveDataLoop(
    private val session: DiagnosticSession,
    private val controller: DiagnosticController,
    private val probe: Tp20ProbeData,
    private val generation: Long,
) {
    /**
     * Runs until the scope is cancelled, the controller's generation moves past this loop's
     * generation, another session becomes active, or the connection state leaves Connected. Any
     * failure, cancellation included, is stored and rethrown only after teardown.
     */
    suspend fun run(scope: CoroutineScope) {
        // Captured here so the callback passed to getOrCreateSource can check for cancellation of
        // this coroutine.
        val context: CoroutineContext = coroutineContext
        // Maps each pid to its latest value and the System.nanoTime() of the pass that produced
        // it, in insertion order.
        val values = LinkedHashMap<String, Pair<Double, Long>>()
        var engine: ErrorDetail? = null
        var connected = false
        var failure: Throwable? = null
        try {
            session.startRawCanListening(listOf(513, 768))
            // Set only after listening has started; later it selects the error message and decides
            // whether recording is reset.
            connected = true
            controller.recording.value = true
            controller.log("TP20-MODE can: адаптер переключён в CAN ${session.activeProfile.baudRate / 1000} кбит/с для Live Data")
            val eng = controller.getOrCreateSource(session) { context.ensureActive() }
            engine = eng
            val reader = MeasurementReader(probe)
            // Counts failed passes without a reset; the sixth one in a row ends the loop with
            // NoLiveDataException.
            var connectMisses = 0
            // Accumulators for a rate window of about one second; they restart once a window is
            // published.
            var sentFrames = 0; var framesOk = 0; var totalMs = 0L; var t0 = System.nanoTime()
            while (scope.isActive && controller.generation.get() == generation
                && controller.activeSession === session
                && controller.connectionState.value == ConnectionState.Connected) {
                if (!eng.isOpen()) {
                    // A result other than OPENED counts as a miss, and the loop waits 500 ms
                    // before trying again.
                    val code = session.withRawCan { eng.open() }
                    if (code != QueueResult.OPENED) {
                        controller.log("TP20-LIVE open: $code")
                        connectMisses++
                        if (connectMisses >= 6) throw NoLiveDataException(localize(
                            "Блок двигателя не отвечает по TP2.0. Проверьте зажигание или выполните поиск заново.",
                            "The engine ECU does not answer over TP2.0. Check the ignition or search again."))
                        delay(500); continue
                    }
                    // Any failure of the init request is discarded; the following group reads show
                    // whether the channel works.
                    runCatching { session.withRawCan { eng.request(ResponseParser.initRequest()) } }
                }
                val pids = controller.selectedGroups.value
                val groups = reader.planGroups(pids)
                // With no groups planned, the loop just keeps the channel checked, disconnecting
                // if it reports no connection, then waits 500 ms.
                if (groups.isEmpty()) { delay(500); session.withRawCan { eng.isConnected() }.also { if (!it) session.withRawCan { eng.disconnect() } }; continue }
                val snap = try {
                    session.withRawCan {
                        reader.readMeasurements(pids, { group -> eng.request(ResponseParser.groupRequest(group)) })
                    }
                } catch (e: Tp20Exception) {
                    controller.log("TP20-LIVE channel: ${e.reason}")
                    // Disconnects after a channel error and counts a miss, so a dead link ends the
                    // loop after six tries.
                    session.withRawCan { eng.disconnect() }
                    connectMisses++
                    if (connectMisses >= 6) throw NoLiveDataException(localize(
                        "Связь по TP2.0 потеряна. Выполните поиск заново.",
                        "The TP2.0 link is lost. Run the search again."))
                    continue
                }
                // A pass counts as a miss only when every request failed; for example 3 failed of
                // 3 is a miss, 2 of 3 resets the counter.
                if (snap.failed == snap.requests) {
                    val still = session.withRawCan { eng.isConnected() }
                    if (!still) session.withRawCan { eng.disconnect() }
                    connectMisses++
                    if (connectMisses >= 6) throw NoLiveDataException(localize(
                        "Блок не отвечает на запросы групп TP2.0.",
                        "The ECU does not answer TP2.0 group requests."))
                } else connectMisses = 0

                val now = System.nanoTime()
                if (snap.values.isNotEmpty()) {
                    for ((pid, v) in snap.values) values[pid] = v.toDouble() to now
                    controller.recordLiveSample(snap.values, snap.values.keys)
                }
                // Drops pids not refreshed within the last 3 seconds, so stale readings vanish
                // from sensorReadings.
                values.entries.removeAll { (now - it.value.second) > 3_000_000_000L }
                controller.sensorReadings.value = values.mapValues { it.value.first }
                sentFrames++; framesOk += snap.values.size; totalMs += snap.groupNs * snap.requests

                val elapsed = now - t0
                if (elapsed >= 1_000_000_000L) {
                    // Values per second over the window: 40 values in 1.0 s gives 40.0.
                    controller.liveRate.value = framesOk * 1e9 / elapsed
                    val rate = Tp20Rate(sentFrames * 1e9 / elapsed,
                        snap.requests, if (sentFrames > 0 && snap.requests > 0) totalMs / 1e6 / (sentFrames * snap.requests) else 0.0)
                    // Publishes only if no newer loop has taken over since the check at the loop
                    // head.
                    if (controller.generation.get() == generation) controller.tp20.update { it.copy(rate = rate) }
                    sentFrames = 0; framesOk = 0; totalMs = 0L; t0 = now
                }
                yield()
            }
        } catch (c: CancellationException) {
            failure = c
        } catch (e: Exception) {
            try {
                // Errors are reported only while this loop is still the current generation and
                // session; otherwise they are dropped.
                if (controller.generation.get() == generation && controller.activeSession === session) when {
                    e is NoLiveDataException -> controller.log(e.message.orEmpty())
                    isTransient(e) -> controller.handleConnectionLoss(e, generation = generation)
                    else -> {
                        controller.log("TP20-LIVE: ${e.message}")
                        controller.log(if (!connected)
                            localize("Адаптер не переключился в режим CAN для TP2.0: ${e.message}",
                                "The adapter did not switch to CAN for TP2.0: ${e.message}")
                        else localize("Ошибка TP2.0: ${e.message}", "TP2.0 error: ${e.message}"))
                    }
                }
            } catch (t: Throwable) { failure = t }
        } catch (t: Throwable) {
            failure = t
        }
        // Tear down the channel even when the coroutine was cancelled
        withContext(NonCancellable) {
            // Runs under NonCancellable so the channel is disconnected even after cancellation;
            // errors here are ignored.
            engine?.let { eng -> runCatching { session.withRawCan { eng.disconnect() } } }
            if (connected) controller.recording.value = false
        }
        // Shared state is reset only when no newer loop has started, so its rate and scanning flag
        // stay untouched.
        if (controller.generation.get() == generation) {
            controller.scanning.value = false
            controller.liveRate.value = 0.0
            controller.tp20.update { it.copy(rate = null) }
        }
        failure?.let { throw it }
    }
}
