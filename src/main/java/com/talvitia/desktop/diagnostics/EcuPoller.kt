/*
 * Polls manufacturer-specific diagnostic identifiers on one transport through an injected request
 * function, keeping the latest observation per target, a timestamped value history and per-address
 * failure counts, and publishing a snapshot through onStateChanged after each change.
 * pickNextTarget makes at most one live query per call, rotating through targets with a cooldown
 * and per-target next-allowed times. pollLoop sweeps all targets once in interleaved profile
 * order, pacing itself through the progress listener or the pending budget, and
 * recoverStaleResults re-reads every target of the requested fields. identifyEcu reads two
 * identity identifiers once and sets ecuConfirmed, which decides whether Simos research targets
 * yield values or only raw bytes. Every target query goes through queryTarget, which classifies
 * the outcome and updates the shared maps.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.bridge.DeviceException
import com.talvitia.desktop.bridge.isTransient
import com.talvitia.desktop.locale.localize
import java.util.concurrent.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

/** Polls the enhanced DIDs of one transport, rotating through the targets of the requested fields. */
internal class EcuPoller(
    private val transport: Manufacturer,
    private val requestSender: (DiagnosticAddress, Int, Int) -> Outcome,
    private val onStateChanged: (EnhancedSnapshot) -> Unit = {},
    private val onResponse: (DidObservation) -> Unit = {},
    private val clock: () -> Long = System::nanoTime,
    private val targets: List<EnhancedDid> = SensorCatalog.getDefinitionsFor(transport),
    private val baseTimeout: Int = 250,
    private val progressListener: RateLimiter? = null,
    private val canProceed: () -> Boolean = { true },
    private val executor: OperationTracer = OperationTracer(),
    /** Reports that no frames reach the bus; queries then fail instead of timing out one by one. */
    private val busSilent: () -> Boolean = { false }
) {
    // Last observation per qualifiedId; snapshot exposes these in insertion order.
    private val latestResults = linkedMapOf<String, DidObservation>()
    // Decoded value and the clock time it was read, keyed by field id; recentValues filters this
    // by age.
    private val valueHistory = linkedMapOf<String, Pair<Double, Long>>()
    // Earliest clock time at which pickNextTarget may query a target again, keyed by qualifiedId.
    private val nextAllowedAt = linkedMapOf<String, Long>()
    // Failure count per diagnostic address; pollLoop skips a target once its address reaches 3.
    private val failureCounts = linkedMapOf<DiagnosticAddress, Int>()
    // Pacing credit in nanoseconds: identity and discovery queries add nine times their duration,
    // and spendBudget drains it. For example, a 20 ms query adds 180 ms.
    private var pendingBudgetNanos = 0L
    // Throttle for live queries in fresh state. It grows by four times each query's duration, and
    // pickNextTarget sends nothing until spendBudget brings it back to zero.
    private var throttleBudgetNanos = 0L
    // Clock time before which pickNextTarget sends nothing; it is set 200 ms after each live
    // query.
    private var cooldownUntil = 0L
    private var rotationIndex = 0
    private var running = false
    // Count published in snapshots; some paths set it to the size of respondedIds, and pollLoop
    // increments it for each target it queries for the first time.
    private var respondingCount = 0
    private val respondedIds = linkedSetOf<String>()
    // Set once identifyEcu has finished, so identification runs at most once per poller.
    private var primed = false
    private var ecuConfirmed = false
    private var ecuVersion: String? = null
    private var expectedVersion: String? = null
    private var versionWarning: String? = null
    private var lastDurationMs = 0L

    // toList and toSet copy the collections, so later polling does not change a snapshot that has
    // already been published.
    fun snapshot() = EnhancedSnapshot(transport, running, respondingCount, targets.size, latestResults.values.toList(), versionWarning, respondedIds.toSet(), ecuVersion)

    fun beginSession(expected: Set<String>, includeFreshTargets: Boolean, fresh: Set<String>?, version: String?) {
        expectedVersion = version
        val allowed = targets.map { it.versionedId }.toSet()
        // Keeps only the fresh ids that belong to this transport's targets. When fresh is null,
        // the choice is all of them or none, depending on includeFreshTargets.
        val freshAllowed = fresh?.intersect(allowed)
            ?: if (includeFreshTargets) allowed else emptySet()
        respondedIds += freshAllowed
        // Only reset the expected targets that are not raw-only and belong to the fresh selection.
        targets.filter { it.qualifiedId in expected && it.rawReason == null && (fresh == null || it.versionedId in fresh) }.forEach { target ->
            latestResults[target.qualifiedId] = DidObservation(
                target,
                0L,
                null,
                true,
                "Ожидание свежего ответа",
                applicable = !EcuCompatibility.isSimosResearch(target) || ecuConfirmed
            )
            respondedIds += target.versionedId
        }
        // The count also includes fresh ids that have no expected placeholder.
        respondingCount = respondedIds.size
        onStateChanged(snapshot())
    }

    fun spendBudget(nanos: Long) {
        // Both budgets are clamped at zero. For example, spending 250 ms against 180 ms of credit
        // leaves 0, not a negative balance.
        pendingBudgetNanos = (pendingBudgetNanos - nanos).coerceAtLeast(0L)
        throttleBudgetNanos = (throttleBudgetNanos - nanos).coerceAtLeast(0L)
    }

    private fun queryTarget(did: EnhancedDid, skipIdentity: Boolean = false, operationLabel: String = "ENHANCED-LIVE"): Pair<Map<String, Double>, DidObservation> {
        val outcome = try {
            executor.runOperation(operationLabel) { sendRequest(did, skipIdentity) }
        } catch (e: Exception) {
            // Transient and cancellation exceptions propagate to the caller; any other failure
            // becomes an Unavailable outcome with its message.
            if (isTransient(e) || e is CancellationException) throw e
            Outcome.Unavailable(e.message ?: "Ошибка запроса")
        }
        // Stop instead of reporting every ECU as timed out when no frames reach the bus.
        if (busSilent()) throw DeviceException(localize("Нет ответа ЭБУ: кадры не проходят в шину", "No ECU response: frames do not get onto the bus"))
        val time = clock()
        val data = (outcome as? Outcome.Value)?.data
        // Always false when the outcome carries no data bytes.
        val lengthValid = data?.let { did.isLengthValid(it) } == true
        // Targets that are not Simos research are always allowed; Simos research targets are
        // allowed only after identifyEcu has confirmed the ECU.
        val versionAllowed = !EcuCompatibility.isSimosResearch(did) || ecuConfirmed
        // The issue is null only for an allowed value of valid length whose target has no
        // rawReason.
        val issue = when (outcome) {
            is Outcome.Negative -> "NRC %02X".format(outcome.code)
            is Outcome.Value -> when {
                !lengthValid -> "Неизвестная длина ответа: ${outcome.data.size}"
                !versionAllowed -> "Семейство/версия Simos не подтверждены; только RAW"
                else -> did.rawReason
            }
            Outcome.Timeout -> "Нет ответа"
            Outcome.PendingLimit -> "Превышен предел ожидания"
            is Outcome.Unavailable -> outcome.reason
        }
        // Recoverable NRCs and the pending limit are marked retryable; pollLoop re-queues such
        // targets and the next query uses the longer timeout.
        val retryable = outcome is Outcome.Negative && outcome.isRecoverable() || outcome == Outcome.PendingLimit
        val observation = DidObservation(did, time, data?.joinToString(" ") { "%02X".format(it) }, lengthValid, issue, retryable, versionAllowed)
        // A target counts as responded when its version is allowed and it returned a valid-length
        // reply or a recoverable NRC.
        if (versionAllowed && (lengthValid || (outcome is Outcome.Negative && outcome.isRecoverable()))) respondedIds += did.versionedId
        // NRC 0x11/0x12 mark the address as exhausted for this sweep; any other answer resets the failure count.
        when {
            data != null -> failureCounts[did.identifiers] = 0
            // Setting the count to 3 makes pollLoop's check skip this address at once; any other
            // NRC resets the count to 0.
            outcome is Outcome.Negative -> failureCounts[did.identifiers] = if (outcome.code in setOf(0x11, 0x12)) 3 else 0
            outcome == Outcome.PendingLimit -> failureCounts[did.identifiers] = 0
            else -> failureCounts[did.identifiers] = failureCounts.getOrDefault(did.identifiers, 0) + 1
        }
        val previous = latestResults[did.qualifiedId]
        // Without new bytes, keep the previous raw observation visible and only update its status.
        latestResults[did.qualifiedId] = if (data == null && (previous?.raw != null || previous?.validLayout == true)) {
            previous.copy(issue = issue, retryable = observation.retryable, applicable = versionAllowed)
        } else observation
        // Only targets whose ECU version is allowed contribute decoded values.
        val valuesNow = if (!versionAllowed) emptyMap() else data?.let { did.decodeFields(it) }.orEmpty()
        // Fields without a fresh decoded value are removed from the history, so recentValues stops
        // showing their old readings.
        did.fields.forEach { field -> val id = did.getFieldId(field); valuesNow[id]?.let { valueHistory[id] = it to time } ?: valueHistory.remove(id) }
        onResponse(observation)
        onStateChanged(snapshot())
        return valuesNow to observation
    }

    // Makes at most one live query. It returns only recent values when nothing is selected, while
    // the cooldown runs, or while the fresh-state throttle is positive.
    fun pickNextTarget(requestedV: Set<String>, freshState: Boolean): EnhancedBatch {
        val time = clock()
        val selected = targets.filter { (!EcuCompatibility.isSimosResearch(it) || ecuConfirmed) && it.fields.any { field -> it.getFieldId(field) in requestedV } }
        // Recent values may be one second old per selected target, with a 3 s minimum. For
        // example, 5 targets allow 5 s and 2 targets allow 3 s.
        val maxMeasuredAge = maxOf(3_000_000_000L, selected.size * 1_000_000_000L)
        if (selected.isEmpty() || time < cooldownUntil || freshState && throttleBudgetNanos > 0L) {
            return EnhancedBatch(displayed = recentValues(requestedV, maxMeasuredAge))
        }

        // Starts the rotation at rotationIndex, taken modulo the current size. For example, with 4
        // selected targets and rotationIndex 2, the order is 2, 3, 0, 1.
        val rotated = selected.indices.map { selected[(rotationIndex + it) % selected.size] }
        val chosen = rotated.firstOrNull { time >= nextAllowedAt.getOrDefault(it.qualifiedId, 0L) } ?: return EnhancedBatch(displayed = recentValues(requestedV, maxMeasuredAge))
        // The next call starts after the chosen target, even when earlier targets in the rotation
        // were skipped as not yet allowed.
        rotationIndex = (selected.indexOf(chosen) + 1) % selected.size
        val attemptStarted = clock()
        val previousOutcome = latestResults[chosen.qualifiedId]
        // A previous retryable outcome sets skipIdentity, which makes sendRequest use the longer
        // timeout.
        val (freshMeasurements, outcome) = queryTarget(chosen, previousOutcome?.retryable == true, "ENHANCED-LIVE")
        lastDurationMs = (clock() - attemptStarted) / 1_000_000
        if (freshState) throttleBudgetNanos += (clock() - attemptStarted).coerceAtLeast(0L) * 4
        cooldownUntil = clock() + 200_000_000L
        // A target with a valid raw reply is next allowed after its own intervalMs; any other
        // outcome waits 5 s. For example, intervalMs 500 gives 500 ms.
        nextAllowedAt[chosen.qualifiedId] = clock() + (if (outcome.raw != null && outcome.validLayout) chosen.intervalMs else 5_000L) * 1_000_000L

        val chosenIds = chosen.fields.map(chosen::getFieldId).filter { it in requestedV }.toSet()
        val result = freshMeasurements.filterKeys { it in chosenIds }
        val displayed = recentValues(requestedV, maxMeasuredAge)
        // Each signal carries the responding address and the time of the response.
        val signals = result.map { (id, value) -> SignalObservation(id, value, chosen.identifiers.rxId, outcome.receivedAtNanos) }
        return EnhancedBatch(result, displayed, chosenIds, signals)
    }

    private fun recentValues(requestedV: Set<String>, maxAgeNanos: Long): Map<String, Double> =
        valueHistory.filter { (key, value) -> key in requestedV && clock() - value.second <= maxAgeNanos }.mapValues { it.value.first }

    private fun sendRequest(
        did: EnhancedDid,
        skipIdentity: Boolean
    ): Outcome {
        // The longer timeout is three times the base, capped at 800 ms. For example, a base of 250
        // gives 750 and a base of 300 gives 800.
        val timeout = if (skipIdentity) minOf(baseTimeout * 3, 800) else baseTimeout
        return requestSender(did.identifiers, did.did, timeout)
    }

    // Identity requests go to EcuCompatibility.defaultRange rather than to a target's own address.
    private fun sendIdentity(identifier: Int): Outcome =
        requestSender(EcuCompatibility.defaultRange, identifier, baseTimeout)

    private fun markEcuConfirmed(definition: EnhancedDid, observation: DidObservation): DidObservation =
        if (EcuCompatibility.isSimosResearch(definition)) {
            observation.copy(applicable = ecuConfirmed)
        } else observation

    private suspend fun identifyEcu(canReadEnhanced: () -> Boolean, running: () -> Boolean, delayInterruptible: suspend () -> Unit, sequential: Boolean = true) {
        // Does nothing when identification has already run or when no target is a Simos research
        // target.
        if (primed || targets.none(EcuCompatibility::isSimosResearch)) return
        val identityDeadline = clock() + 30_000_000_000L
        // Both identity reads share this deadline and this AccumulatingTimeout, so the second read
        // only gets what is left after the first.
        val identityBudget = AccumulatingTimeout(clock, 30_000_000_000L) { running() && (!sequential || canProceed()) }
        val boot = awaitResponse(delayInterruptible, sequential, canReadEnhanced, identityDeadline, identityBudget, running, 0xF187)
        val application = awaitResponse(delayInterruptible, sequential, canReadEnhanced, identityDeadline, identityBudget, running, 0xF189)
        ecuVersion = EcuCompatibility.buildKey(boot, application)
        // A version other than the expected one invalidates the Simos research results collected so far.
        val expected = expectedVersion
        val observed = ecuVersion
        if (expected != null && observed != null && expected != observed) {
            val replaced = targets.filter(EcuCompatibility::isSimosResearch)
            respondedIds.removeAll(replaced.map(EnhancedDid::versionedId).toSet())
            replaced.forEach { latestResults.remove(it.qualifiedId) }
            respondingCount = respondedIds.size
        }
        // Confirmation is computed from both responses whether or not the version matched the
        // expected one.
        ecuConfirmed = EcuCompatibility.isCompatible(boot, application)
        primed = true
        versionWarning = if (ecuConfirmed) null else localize(
            "Simos: версия ЭБУ не подтверждена; ответы сохранены только как RAW",
            "Simos: ECU version not confirmed; answers kept as RAW only"
        )
        // Re-applies the confirmation result to every stored Simos research observation; other
        // observations stay unchanged.
        latestResults.replaceAll { _, observation -> markEcuConfirmed(observation.definition, observation) }
        onStateChanged(snapshot())
    }

    // Waits until a request is permitted, then sends one identity request and returns its outcome,
    // or Timeout if the wait runs out.
    private suspend fun awaitResponse(
        delayInterruptible: suspend () -> Unit,
        sequential: Boolean,
        canReadEnhanced: () -> Boolean,
        identityDeadline: Long,
        identityBudget: AccumulatingTimeout,
        running: () -> Boolean,
        identifier: Int
    ): Outcome {
        delayInterruptible()
        currentCoroutineContext().ensureActive()
        val listener = progressListener
        if (sequential && listener != null) {
            // With a listener in sequential mode, the listener decides when to proceed; a refusal
            // becomes Timeout without sending anything.
            if (!listener.acquire({ canReadEnhanced() }, identityDeadline, { running() && canProceed() }, delayInterruptible, identityBudget::expired)) return Outcome.Timeout
        } else {
            // Otherwise it polls every 50 ms while not running or, in sequential mode, while
            // canProceed is false or the pending budget is positive and enhanced reads are
            // allowed.
            while (!running() || (sequential && (!canProceed() ||
                        (canReadEnhanced() && pendingBudgetNanos > 0L)))) {
                if (identityBudget.expired()) return Outcome.Timeout
                delay(50L)
                delayInterruptible()
                currentCoroutineContext().ensureActive()
            }
        }
        val attemptStarted = clock()
        val outcome = try {
            executor.runOperation("ENHANCED-IDENTITY") { sendIdentity(identifier) }
        } catch (e: Exception) {
            if (isTransient(e) || e is CancellationException) throw e
            Outcome.Unavailable(e.message ?: "Ошибка идентификации")
        }
        val duration = (clock() - attemptStarted).coerceAtLeast(0L)
        if (sequential) listener?.recordAttempt(duration, canReadEnhanced())
        // Charges nine times the request duration as pacing credit, but only when enhanced reads
        // are allowed.
        if (canReadEnhanced()) pendingBudgetNanos += duration * 9
        return outcome
    }

    // Runs one discovery sweep over all targets and sets running for its duration. The finally
    // block clears running and publishes a snapshot even on cancellation.
    suspend fun pollLoop(running: () -> Boolean, chosenIds: Set<String>, delayInterruptible: suspend () -> Unit, canReadEnhanced: () -> Boolean, usesSequentialPipeline: Boolean) {
        if (usesSequentialPipeline) {
            // Clearing the counts gives addresses exhausted in an earlier sweep another try.
            failureCounts.clear()
        }
        this.running = true
        onStateChanged(snapshot())
        try {
            val startedAt = clock()
            val deadline = AccumulatingTimeout(
                clock,
                if (progressListener == null) 120_000_000_000L else 600_000_000_000L
            ) { canReadEnhanced() && canProceed() }
            var activeOperationNanos = 0L
            val identifiedThisSession = linkedSetOf<String>()
            var retries = 0
            identifyEcu(running, canReadEnhanced, delayInterruptible)
            // Outside the sequential pipeline, targets that have already responded are left out of
            // the sweep.
            val alreadyResponded = if (usesSequentialPipeline) emptySet() else targets.filter { it.versionedId in respondedIds }.map { it.qualifiedId }.toSet()
            respondingCount = alreadyResponded.size

            // Interleave the targets of each profile so that one profile does not occupy the start of the sweep.
            val familyQueues = targets.groupBy { it.profile.id }.values.toList()
            // Takes one target from each profile in turn. For example, profiles A = [a1, a2, a3]
            // and B = [b1] give a1, b1, a2, a3.
            val interleaved = buildList {
                val maxUnknownLength = familyQueues.maxOfOrNull { it.size } ?: 0
                for (offset in 0 until maxUnknownLength) {
                    familyQueues.forEach { queue -> queue.getOrNull(offset)?.let { add(it) } }
                }
            }
            // Requested targets go first; sortedWith is stable, so the interleaved order is kept
            // within each group.
            val pending = ArrayDeque(
                interleaved.filter { it.qualifiedId !in alreadyResponded }
                    .sortedWith(compareBy { if (it.qualifiedId in chosenIds) 0 else 1 })
            )
            while (pending.isNotEmpty()) {
                val target = pending.removeFirst()
                delayInterruptible()
                currentCoroutineContext().ensureActive()
                val listener = progressListener
                if (listener != null) {
                    if (!listener.acquire(
                            running,
                            startedAt + 600_000_000_000L,
                            { canProceed() && canReadEnhanced() },
                            delayInterruptible,
                            deadline::expired
                        )
                    ) break
                } else {
                    while (!(canReadEnhanced() && (!running() || pendingBudgetNanos <= 0L) || deadline.expired())) {
                        delay(50L)
                        delayInterruptible()
                    }
                }
                // Stops at the overall deadline or after 10 s of summed query time.
                if (deadline.expired() || activeOperationNanos >= 10_000_000_000L) break
                val failures = failureCounts.getOrDefault(target.identifiers, 0)
                // An exhausted address drops the target for the rest of this sweep without
                // querying it.
                if (failures >= 3) continue

                val alreadyIdentified = target.qualifiedId in identifiedThisSession
                val requestStarted = clock()
                val outcome = queryTarget(target, alreadyIdentified, "ENHANCED-DISCOVERY").second
                if (!alreadyIdentified) {
                    identifiedThisSession += target.qualifiedId
                    respondingCount++
                }
                // A retryable target is re-queued at the end only on its first attempt. The second
                // attempt uses the longer timeout, and a sweep allows at most 3 re-queues in
                // total.
                if (outcome.retryable && !alreadyIdentified && retries < 3) {
                    pending.addLast(target)
                    retries++
                }

                val duration = (clock() - requestStarted).coerceAtLeast(0L)
                progressListener?.recordAttempt(duration, running())
                activeOperationNanos += duration
                // While running() is false the pending budget is reset to zero instead of growing.
                pendingBudgetNanos = if (running()) pendingBudgetNanos + duration * 9 else 0L
                delay(100L)
            }
        } finally {
            this.running = false
            onStateChanged(snapshot())
        }
    }

    /** Re-reads every target with a requested field and returns the fresh requested values. */
    suspend fun recoverStaleResults(requestedV: Set<String>, before: EnhancedSnapshot?, delayInterruptible: suspend () -> Unit): Map<String, Double> {
        // Identification runs only when a requested field belongs to a Simos research target.
        // Non-sequential mode with canReadEnhanced false neither waits on the budget nor adds to
        // it.
        if (targets.any { EcuCompatibility.isSimosResearch(it) && it.fields.any { field -> it.getFieldId(field) in requestedV } }) {
            identifyEcu({ false }, { true }, delayInterruptible, sequential = false)
        }
        // Applicable readings of the previous snapshot of this transport stay visible until fresh answers arrive.
        before?.takeIf { it.family == transport }?.readings?.filter { it.applicable }?.forEach { correction ->
            val correctedDefinition = targets.find { it.qualifiedId == correction.definition.qualifiedId }
            // True when at least one field of the matching definition is requested.
            val correctedIds = correctedDefinition?.fields?.map(correctedDefinition::getFieldId)?.any(requestedV::contains) == true
            if (correctedDefinition != null && correctedIds) {
                // Carries the previous raw reading forward, so a fresh query that returns no bytes
                // keeps it visible with an updated status.
                latestResults[correctedDefinition.qualifiedId] = correction.copy(
                    definition = correctedDefinition,
                    issue = "Ожидание свежего ответа; RAW от предыдущей проверки",
                    applicable = !EcuCompatibility.isSimosResearch(correctedDefinition) || ecuConfirmed
                )
            }
        }
        val recovered = linkedMapOf<String, Double>()
        // These targets are queried in catalog order, ignoring cooldown and next-allowed times.
        val scheduled = targets.filter { target ->
            val ids = target.fields.map(target::getFieldId)
            ids.any(requestedV::contains)
        }
        scheduled.forEach { target ->
            delayInterruptible()
            currentCoroutineContext().ensureActive()
            // When two targets decode the same field id, the later target's value wins.
            queryTarget(target, skipIdentity = false, operationLabel = "RECOVERY-ENHANCED").first.forEach { (id, value) ->
                if (id in requestedV) recovered[id] = value
            }
        }
        return recovered
    }

}
