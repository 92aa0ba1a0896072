/*
 * Holds a report's split sections, its whole text, and whether a PDF exists.
 */
package com.talvitia.desktop.dtc

data class DtcAnalysisReport(
    val sections: ReportText,
    val reportText: String,
    val hasPdf: Boolean,
)
