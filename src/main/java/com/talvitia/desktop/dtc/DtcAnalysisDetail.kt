/*
 * Pairs one analysis's list summary with its full report, as returned by getDetail.
 */
package com.talvitia.desktop.dtc

data class DtcAnalysisDetail(
    val summary: DtcAnalysisSummary,
    val report: DtcAnalysisReport,
)
