package com.talvitia.desktop.session

/**
 * Forwards each message to controller.trace as a (String) -> Unit callback.
 */
internal class TraceReference(private val controller: DiagnosticController) : (String) -> Unit {
    override fun invoke(p1: String) { controller.trace(p1) }
}
