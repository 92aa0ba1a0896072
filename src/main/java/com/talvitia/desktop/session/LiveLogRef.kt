package com.talvitia.desktop.session

/**
 * Log callback given to LiveDataPoller; forwards each message to controller.log.
 */
internal class LiveLogRef(private val controller: DiagnosticController) : (String) -> Unit {
    override fun invoke(p1: String) { controller.log(p1) }
}
