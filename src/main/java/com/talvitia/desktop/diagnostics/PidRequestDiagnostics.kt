/*
 * Summarizes a PID request: ECUs started, negative responses, frames and transmit indications.
 */
package com.talvitia.desktop.diagnostics

data class PidRequestDiagnostics(
    val startedEcus: Set<Int>,
    val negativeResponses: Map<Int, Int>,
    val ecuFrames: Set<Int> = emptySet(),
    val txIndications: Int = 0,
)
