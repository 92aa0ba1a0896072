package com.talvitia.desktop.ui

import com.talvitia.desktop.dtc2.DtcReport
import com.talvitia.desktop.session.DiagnosticController
import java.nio.file.Path
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Saves the report as a PDF on the IO dispatcher. */
internal suspend fun saveReportOnIo(controller: DiagnosticController, report: DtcReport): Path =
    withContext(Dispatchers.IO) { controller.saveReport(report) }
