/*
 * Bundles value maps, observed keys and signal observations; every field defaults to empty.
 */
package com.talvitia.desktop.diagnostics

data class EnhancedBatch(
    val fresh: Map<String, Double> = emptyMap(),
    val displayed: Map<String, Double> = emptyMap(),
    val observed: Set<String> = emptySet(),
    val observations: List<SignalObservation> = emptyList(),
)
