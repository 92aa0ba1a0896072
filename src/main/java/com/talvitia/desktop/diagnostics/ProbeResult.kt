/*
 * Stores one probe run's frames, per-address counts and fuel, and derives the DIDs whose probe
 * ended CONFIRMED.
 */
package com.talvitia.desktop.diagnostics

/** Snapshot of a probe run. */
class ProbeResult(
    val entries: List<ObdFrame>,
    val count: Int,
    val timestamp: Long,
    val counts: Map<DiagnosticAddress, Int>,
    private val complete: Boolean,
    val fuel: FuelType,
) {
    /**
     * Has no backing field, so it is recomputed on every access, keeping entry order.
     */
    val confirmedFrames: List<EnhancedDid>
        get() = entries.filter { it.level == ProbeStatus.CONFIRMED }.map { it.did }
}
