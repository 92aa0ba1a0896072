/*
 * Holds per-key values, negative codes, started keys, elapsed time and an error.
 */
package com.talvitia.desktop.diagnostics

internal data class DiagnosticReply(
    val values: Map<Int, List<ByteArray>>,
    val negatives: Map<Int, Int>,
    val started: Set<Int>,
    val elapsedMs: Long,
    val error: String? = null,
)
