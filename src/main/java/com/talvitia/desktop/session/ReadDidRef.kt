package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticAddress
import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.obd.DidResult

/**
 * Adapts session.readDid to a function value, passing all three arguments through unchanged.
 */
internal class ReadDidRef(private val session: DiagnosticSession) : (DiagnosticAddress, Int, Int) -> DidResult {
    override fun invoke(p1: DiagnosticAddress, p2: Int, p3: Int): DidResult = session.readDid(p1, p2, p3)
}
