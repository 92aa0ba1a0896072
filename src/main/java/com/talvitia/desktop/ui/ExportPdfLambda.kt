package com.talvitia.desktop.ui

import androidx.compose.d.aA
import com.talvitia.desktop.dtc2.DtcReport
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.DiagnosticController
import java.util.concurrent.CancellationException

/**
 * Saves the report as a PDF and reports the outcome through [message];
 * cancellation is passed on, and [exporting] is always reset at the end.
 */
internal suspend fun exportPdf(
    controller: DiagnosticController,
    report: DtcReport,
    expanded: aA<Boolean>,
    message: aA<String>,
    exporting: aA<Boolean>
) {
    // The outer finally resets exporting after success, failure or cancellation alike.
    try {
        try {
            val path = saveReportOnIo(controller, report)
            setExpanded(expanded, false)
            setMessage(
                message,
                localize(
                    "PDF сохранён: ${path.fileName} · открыть папку: «Мои отчёты»",
                    "PDF saved: ${path.fileName} · open the folder: My reports",
                ),
            )
        } catch (e: CancellationException) {
            // Rethrown so a cancelled export is not reported to the user as a save failure.
            throw e
        } catch (e: Exception) {
            setExpanded(expanded, true)
            // A null exception message shows up as the text "null".
            setMessage(message, localize("Не удалось сохранить PDF: ${e.message}", "Could not save the PDF: ${e.message}"))
            controller.log("DTC PDF: ${e.message}")
        }
    } finally {
        // Runs even when the rethrow above propagates.
        setExporting(exporting, false)
    }
}
