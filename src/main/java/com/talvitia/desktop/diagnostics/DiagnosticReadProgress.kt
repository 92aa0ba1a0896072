/*
 * Holds a snapshot of read progress: kind, running flag, checked out of total, and message.
 */
package com.talvitia.desktop.diagnostics

data class DiagnosticReadProgress(
    val kind: DiagnosticInfoType? = null,
    val running: Boolean = false,
    val checked: Int = 0,
    val total: Int = 0,
    val message: String? = null
)
