/*
 * Bundles raw replies and statuses, both keyed by Int, with request diagnostics.
 */
package com.talvitia.desktop.diagnostics

data class PermanentDtcRead(
    val replies: Map<Int, ByteArray>,
    val ecuStatuses: Map<Int, PermanentDtcEcuStatus>,
    val diagnostics: ModeRequestDiagnostics,
)
