package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticSession

/**
 * Bus-dead check as a function value; it queries the session on every call.
 */
internal class PollBusDeadRef(private val session: DiagnosticSession) : () -> Boolean {
    override fun invoke(): Boolean = session.busDead()
}
