/*
 * Runs an endless polling loop that reads the selected fields of the `EnhancedDid` entries through
 * `readRequest` and publishes the results. Each round groups the entries by their identifiers and
 * sends requests of bounded size. It decodes and range-checks the replies and merges them with an
 * external snapshot. It then pushes the values into `latestValues`, `onSnapshot` and `onReadings`,
 * and once a second reports rates through `rateFlow` and `onReport`. While it runs, the request
 * size is tuned by timing each candidate size twice and keeping the fastest size without losses.
 * After two lossy rounds in a row it steps down one size, and it tunes again 100 rounds later.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.bridge.DeviceException
import com.talvitia.desktop.bridge.NoLiveDataException
import com.talvitia.desktop.diagnostics.BrandContext
import com.talvitia.desktop.diagnostics.DiagnosticAddress
import com.talvitia.desktop.diagnostics.EnhancedDid
import com.talvitia.desktop.diagnostics.FrameGrouper
import com.talvitia.desktop.diagnostics.FuelType
import com.talvitia.desktop.diagnostics.ReadingValidator
import com.talvitia.desktop.diagnostics.ResponseOutcome
import com.talvitia.desktop.diagnostics.SignalObservation
import com.talvitia.desktop.locale.localize
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.yield

/**
 * Цикл опроса марочных DID (Mode 22): запросы группируются по адресу ЭБУ,
 * число DID в одном запросе подбирается автоматически по времени ответа и потерям.
 */
class DidBatchScheduler(
    private val ecus: List<EnhancedDid>,
    private val readRequest: (DiagnosticAddress, List<Int>, (Int) -> Int?, Int) -> ResponseOutcome,
    private val latestValues: MutableStateFlow<Map<String, Double>>,
    private val rateFlow: MutableStateFlow<Double>,
    private val logger: (String) -> Unit,
    private val onSnapshot: (Map<String, Double>, Set<String>) -> Unit,
    private val onReadings: (List<SignalObservation>) -> Unit = {},
    private val onReport: (BrandRate?) -> Unit = {},
    private val maxDid: Int = 6,
    private val retries: Int = 350,
    private val timeoutMs: Long = 5000,
    private val verbose: () -> Boolean = { false },
    private val isCurrent: () -> Boolean = { true },
    private val clock: () -> Long = System::nanoTime,
    private val filter: FuelType = FuelType.ANY,
    private val snapshot: () -> Map<String, Double> = { emptyMap() },
    private val allDids: List<Int> = listOf(6, 4, 3, 2, 1),
) {
    /** Сколько последнее значение параметра держится в [latestValues] без обновления. */
    private val lossWindowNs: Long = 3_000_000_000L

    /** Накопленная статистика одного размера запроса на время подбора. */
    private class CycleStats(var cycles: Int = 0, var dids: Int = 0, var ns: Long = 0, var lossy: Boolean = false) {
        /**
         * Gives milliseconds of request time per DID. For example, 2 cycles of 4 DIDs taking 40 ms
         * in total give 40 / 8 = 5 ms. A size with no DIDs counted returns `Double.MAX_VALUE`, so
         * it can never be picked as fastest.
         */
        fun averageMs(): Double = if (dids == 0) Double.MAX_VALUE else ns / 1e6 / dids
    }

    // Loops until the coroutine is cancelled, `isCurrent` turns false, or no value is accepted for
    // `timeoutMs`. The `finally` block clears every published output on each of these exits.
    @Throws(NoLiveDataException::class, DeviceException::class)
    suspend fun runScan(selection: () -> Set<String>) {
        latestValues.value = emptyMap()
        var didLimit = maxDid
        // Maps a field name to its last accepted value and the clock time it was taken;
        // `latestValues` is rebuilt from this map each round.
        val lastSeen = mutableMapOf<String, Pair<Double, Long>>()
        var windowStart = clock()
        var roundsInWindow = 0
        var requestsInWindow = 0
        var valuesInWindow = 0
        var requestNsInWindow = 0L
        var lastRoundRequests = 0
        var lastValueTime = clock()
        var allSizes = emptyList<Int>()
        val stats = linkedMapOf<Int, CycleStats>()
        var tuning = true
        var lastEcus = emptySet<Int>()
        var breaches = 0
        // A value of -1 means no settle countdown is running; a positive value counts the rounds
        // left before tuning restarts.
        var settleLeft = -1
        // Потери пишутся в лог агрегатом, не чаще раза в 30 с.
        val losses = HashMap<String, Int>()
        var roundsSinceFlush = 0
        var lastFlush = clock()
        // Logs the loss counts with the most frequent first. It keys each entry by the fourth
        // dot-separated part of the field name, or by the whole name when there is no such part.
        // It then clears the counts. Without `force`, it does nothing until 30 s have passed since
        // the last flush.
        fun flushLosses(force: Boolean) {
            val now = clock()
            if (!force && now - lastFlush < 30_000_000_000L) return
            if (losses.isNotEmpty()) {
                val biggest = losses.entries.sortedByDescending { it.value }
                logger("BRAND-LOSS cycles=$roundsSinceFlush " +
                    biggest.joinToString(" ") { (name, count) -> "${name.split('.').getOrNull(3) ?: name}=$count" })
            }
            losses.clear()
            roundsSinceFlush = 0
            lastFlush = now
        }

        try {
            while (currentCoroutineContext().isActive) {
                // This exception is the coroutine cancellation type, so the loop ends the same way
                // as a cancelled job and still runs the `finally` block.
                if (!isCurrent()) throw CancellationException("Session replaced")
                val chosen = selection()
                // Если ни один выбранный параметр не относится к блокам, запросов не шлём.
                val scan = ecus.filter { ecu -> ecu.fields.any { chosen.contains(ecu.getFieldId(it)) } }
                // When nothing selected belongs to any entry, it publishes empty values and a zero
                // rate, then waits. It resets `lastValueTime` so that this idle time never counts
                // toward the no-data timeout.
                if (scan.isEmpty()) {
                    latestValues.value = emptyMap()
                    rateFlow.value = 0.0
                    onReport(null)
                    delay(100)
                    lastValueTime = clock()
                    continue
                }
                val ecuSet = scan.mapTo(HashSet()) { it.did }
                if (ecuSet != lastEcus) {
                    // Набор блоков изменился — подбор размера запроса начинается заново.
                    lastEcus = ecuSet
                    // With the default `allDids` and `maxDid` 6, 3 entries give 6,4,3,2,1 →
                    // 3,3,3,2,1 → [3,2,1], so tuning runs. A single entry gives [1], which
                    // disables tuning and fixes the limit at 1.
                    allSizes = allDids.filter { it <= maxDid }.map { it.coerceAtMost(scan.size) }.distinct()
                    stats.clear()
                    tuning = allSizes.size > 1
                    breaches = 0
                    settleLeft = -1
                    if (!tuning) didLimit = allSizes.firstOrNull() ?: 1
                }
                // This check comes before the decrement, so once 100 rounds have counted
                // `settleLeft` down to 0, the next round clears the statistics and tunes again.
                if (settleLeft == 0) {
                    stats.clear()
                    tuning = allSizes.size > 1
                    settleLeft = -1
                }
                if (settleLeft > 0) settleLeft -= 1
                if (tuning) {
                    // По два цикла на каждый размер-кандидат
                    didLimit = allSizes.firstOrNull { (stats[it]?.cycles ?: 0) < 2 } ?: didLimit
                }
                val roundValues = mutableMapOf<String, Double>()
                val roundKeys = mutableSetOf<String>()
                val roundReadings = mutableListOf<SignalObservation>()
                var roundRequests = 0
                var cycleFailed = false
                var roundRequestNs = 0L
                val gotDids = HashSet<Int>()
                // Внешний снимок значений входит в итог цикла.
                val probe = snapshot()
                if (probe.isNotEmpty()) {
                    val now0 = clock()
                    roundValues.putAll(probe)
                    probe.forEach { lastSeen[it.key] = it.value to now0 }
                }
                // The snapshot value under the key "0C" is passed as `rpm` for range checks; when
                // it is absent, `rpm` is null.
                val brandContext = BrandContext(
                    rpm = probe["0C"],
                    fuel = filter,
                )

                // `batchSize` is local to one address. A split after a negative reply affects only
                // the rest of that address's queue, unless tuning is off and `didLimit` is lowered
                // too.
                scan.groupBy { it.identifiers }.forEach { (did, dids) ->
                    var batchSize = didLimit
                    val queue = ArrayDeque(dids)
                    while (queue.isNotEmpty()) {
                        currentCoroutineContext().ensureActive()
                        val group = FrameGrouper.takeGroup(queue, batchSize)
                        // Only the `readRequest` call is timed, and this time feeds both the
                        // tuning statistics and the per-second `msPerRequest`.
                        val startRequest = clock()
                        val result = readRequest(did, group.map { it.did }, FrameGrouper.buildLookup(group), retries)
                        val spentNs = clock() - startRequest
                        requestNsInWindow += spentNs
                        roundRequestNs += spentNs
                        roundRequests++
                        when (result) {
                            is ResponseOutcome.Values -> {
                                val at = clock()
                                for (ecu in group) {
                                    // A DID missing from the reply is skipped. One with an invalid
                                    // length is not added to `gotDids`, so it is later counted as
                                    // lost.
                                    val bytes = result.data[ecu.did] ?: continue
                                    if (ecu.isLengthValid(bytes)) {
                                        gotDids.add(ecu.did)
                                        for ((fieldName, doubleVal) in ecu.decodeFields(bytes)) {
                                            if (!chosen.contains(fieldName)) continue
                                            val f = ecu.fields.first { ecu.getFieldId(it) == fieldName }
                                            // An out-of-range value is dropped without touching
                                            // `lastSeen`, yet its DID still counts as answered.
                                            if (ReadingValidator.isWithinRange(f, doubleVal, brandContext)) {
                                                roundValues[fieldName] = doubleVal
                                                roundKeys += fieldName
                                                lastSeen[fieldName] = doubleVal to at
                                                roundReadings += SignalObservation(fieldName, doubleVal, did.rxId, at)
                                            }
                                        }
                                    }
                                }
                            }
                            is ResponseOutcome.Negative -> {
                                cycleFailed = true
                                if (result.isRetryable && group.size > 1) {
                                    // It halves the group, for example 5 → 2 and 3 → 1. A one-DID
                                    // group, or a non-retryable code, is not requeued and stays
                                    // unanswered for this round.
                                    batchSize = maxOf(group.size / 2, 1)
                                    if (!tuning) {
                                        didLimit = batchSize
                                        logger("BRAND-BATCH ecu=%X NRC %02X: до %d DID в запросе".format(did.rxId, result.code, didLimit))
                                    }
                                    // группа возвращается в начало очереди и уходит частями меньшего размера
                                    group.asReversed().forEach { queue.addFirst(it) }
                                }
                            }
                            else -> cycleFailed = true
                        }
                    }
                }
                // Checks for cancellation before statistics are updated, so a cancelled round is
                // not recorded as a loss or a timing sample.
                currentCoroutineContext().ensureActive()

                // Блоки без принятого ответа — потеря в этом цикле.
                val closed = scan.filter { it.did !in gotDids }
                if (closed.isNotEmpty()) cycleFailed = true
                for (ecu in closed) for (fd in ecu.fields) {
                    val fieldName = ecu.getFieldId(fd)
                    if (fieldName in chosen) losses.merge(fieldName, 1) { a, b -> a + b }
                }
                roundsSinceFlush += 1
                if (tuning) {
                    // Statistics are filed under `didLimit` even when some groups were split
                    // smaller during the round.
                    val stat = stats.getOrPut(didLimit) { CycleStats() }
                    stat.cycles += 1
                    stat.dids += scan.size
                    stat.ns += roundRequestNs
                    stat.lossy = stat.lossy || cycleFailed
                    if (allSizes.all { (stats[it]?.cycles ?: 0) >= 2 }) {
                        // Все размеры проверены: берём самый быстрый без потерь.
                        tuning = false
                        val best = stats.filter { !it.value.lossy }.minByOrNull { it.value.averageMs() }
                        // If every size had losses, it falls back to the last size in `allSizes`,
                        // which is the smallest with the default order, for example 1 from
                        // [3,2,1].
                        val bestSize = best?.key ?: allSizes.last()
                        didLimit = bestSize
                        logger("BRAND-TUNE dids=${scan.size} " +
                            stats.entries.joinToString(" ") { (size, sizeStats) ->
                                "%d=%.1fms/DID%s".format(size, sizeStats.averageMs(), if (sizeStats.lossy) "(потери)" else "")
                            } + " -> " + bestSize)
                    }
                } else if (cycleFailed) {
                    breaches += 1
                    if (breaches >= 2) {
                        // два цикла с потерями подряд — на ступень меньше, повторный подбор через 100 циклов
                        val lower = allSizes.filter { it < didLimit }.maxOrNull()
                        if (lower != null) {
                            logger(
                                "BRAND-TUNE потери в $breaches циклах подряд при $didLimit " +
                                "DID в запросе -> $lower; повторный тест через 100 циклов"
                            )
                            didLimit = lower
                            settleLeft = 100
                        }
                        breaches = 0
                    }
                } else {
                    breaches = 0
                }
                flushLosses(false)

                val now = clock()
                lastSeen.entries.removeAll { (now - it.value.second) > lossWindowNs }
                if (roundKeys.isNotEmpty()) {
                    lastValueTime = now
                    onReadings(roundReadings)
                    // Nothing is published when no selected field was accepted this round, even if
                    // the snapshot had values.
                    onSnapshot(roundValues.toMap(), roundKeys + probe.keys)
                } else if ((now - lastValueTime) / 1_000_000 >= timeoutMs) {
                    if (verbose()) {
                        throw DeviceException(
                            localize("Нет ответа ЭБУ: кадры не проходят в шину",
                                "No ECU response: frames do not get onto the bus")
                        )
                    }
                    throw NoLiveDataException(
                        localize(
                            "Блок не отвечает на марочные запросы (Mode 22). Выберите другие параметры или выполните сканирование заново.",
                            "The ECU does not answer manufacturer requests (Mode 22). Select other parameters or run the scan again.",
                        )
                    )
                }
                // Values older than `lossWindowNs` were pruned just above, so a field that stops
                // answering disappears after 3 s.
                latestValues.value = lastSeen.mapValues { it.value.first }

                roundsInWindow += 1
                requestsInWindow += roundRequests
                lastRoundRequests = roundRequests
                valuesInWindow += roundKeys.size
                val windowNs = now - windowStart
                // The window closes after at least 1 s, for example 30 values in 1.5 s give a rate
                // of 20 values per second. `requestsPerCycle` reflects only the last round, not an
                // average.
                if (windowNs >= 1_000_000_000) {
                    rateFlow.value = valuesInWindow * 1e9 / windowNs
                    onReport(BrandRate(
                        cyclesPerSecond = roundsInWindow * 1e9 / windowNs,
                        requestsPerCycle = lastRoundRequests,
                        msPerRequest = if (requestsInWindow > 0) requestNsInWindow / 1e6 / requestsInWindow else 0.0,
                        dids = scan.size,
                        batch = didLimit,
                    ))
                    roundsInWindow = 0
                    requestsInWindow = 0
                    valuesInWindow = 0
                    requestNsInWindow = 0
                    windowStart = now
                }
                // Lets other coroutines run between rounds even when every request returns at
                // once.
                yield()
            }
        } finally {
            // Runs on cancellation, replacement and timeout alike, forcing out pending loss counts
            // and resetting the rate, values and report.
            flushLosses(true)
            rateFlow.value = 0.0
            latestValues.value = emptyMap()
            onReport(null)
        }
    }

    companion object
}
