package com.talvitia.desktop.dtc

/** The three sections of an analysis report, as markdown text. */
data class ReportText(
    val description: String,
    val causes: String,
    val recommendations: String,
)
