package com.talvitia.desktop.session

/**
 * Forwards each message to controller.log wherever a (String) -> Unit is expected.
 */
internal class LogRef2(private val controller: DiagnosticController) : (String) -> Unit {
    override fun invoke(p1: String) { controller.log(p1) }
}
