/*
 * Closes the controller's source entry for one session under the "scan" tag, using an error and a
 * flag taken from suppliers.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.cache2.ErrorDetail

internal class ScanJob(private val controller: DiagnosticController, private val session: DiagnosticSession, private val error: () -> ErrorDetail?, private val flag: () -> Boolean) {
    internal suspend fun runScan() {
        // error() and flag() run when runScan is called rather than when the job is built, so they
        // give the values current at that moment.
        controller.closeSourceEntry(session, error(), flag(), "scan")
    }
}
