package com.talvitia.desktop.session

/**
 * Lets controller.trace be passed wherever a (String) -> Unit callback is expected.
 */
internal class TraceAdapter(private val receiver: DiagnosticController) : (String) -> Unit {
    override fun invoke(p1: String) { receiver.trace(p1) }
}
