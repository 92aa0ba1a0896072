package com.talvitia.desktop.ui

import com.talvitia.desktop.session.DiagnosticController

/** Lists the saved reports; any failure yields an empty list. */
internal suspend fun loadReports(controller: DiagnosticController): List<ReportFile> =
    try {
        // Any failure, including cancellation, returns an empty list, so callers cannot tell a
        // failed scan from no reports.
        scanReports(controller.reportDir)
    } catch (throwable: Throwable) {
        emptyList<ReportFile>()
    }
