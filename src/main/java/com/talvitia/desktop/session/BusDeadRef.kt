/*
 * Exposes the session's bus-dead check as a no-argument Boolean function.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticSession

internal class BusDeadRef(private val session: DiagnosticSession) : () -> Boolean {
    override fun invoke(): Boolean = session.busDead()
}
