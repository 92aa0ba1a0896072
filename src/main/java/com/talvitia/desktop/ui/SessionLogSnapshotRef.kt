/*
 * Exposes the controller's session log snapshot as a function value, and a null result passes
 * through unchanged.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.NamedBytes

internal class SessionLogSnapshotRef(private val receiver: DiagnosticController) : () -> NamedBytes? {
    fun snapshot(): NamedBytes? = receiver.sessionLogSnapshot()

    override fun invoke(): NamedBytes? = snapshot()
}
