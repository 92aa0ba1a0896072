package com.talvitia.desktop.session

/**
 * Log callback for polling; each message goes straight to controller.log.
 */
internal class PollLogRef(private val controller: DiagnosticController) : (String) -> Unit {
    override fun invoke(p1: String) { controller.log(p1) }
}
