package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticAddress
import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.diagnostics.Outcome

/**
 * Adapts session.readDid to a function value, passing all three arguments through unchanged.
 */
internal class ReadDidRef(private val session: DiagnosticSession) : (DiagnosticAddress, Int, Int) -> Outcome {
    override fun invoke(p1: DiagnosticAddress, p2: Int, p3: Int): Outcome = session.readDid(p1, p2, p3)
}
