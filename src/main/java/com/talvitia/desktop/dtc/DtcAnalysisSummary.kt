/*
 * Holds one analysis's listing fields; cost may be null and the timestamps are plain Long values.
 */
package com.talvitia.desktop.dtc

data class DtcAnalysisSummary(
    val requestId: Int,
    val dtcCode: String,
    val codeCount: Int,
    val cost: Int?,
    val carLabel: String,
    val engine: String,
    val status: DtcAnalysisStatus,
    val createdAt: Long,
    val updatedAt: Long,
)
