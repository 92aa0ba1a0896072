package com.talvitia.desktop.ui

import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.LogSnapshot

/**
 * Function object that reads a fresh snapshot from the controller on every call.
 */
internal class SessionLogSnapshotRef(private val receiver: DiagnosticController) : () -> LogSnapshot {
    fun snapshot(): LogSnapshot = receiver.sessionLogSnapshot()

    override fun invoke(): LogSnapshot = snapshot()
}
