package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticAddress
import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.diagnostics.ResponseOutcome

/**
 * Adapts session.readDids to a function value; the list, mapping function and final Int pass
 * through unchanged.
 */
internal class ReadDidsRef(private val session: DiagnosticSession) :
    (DiagnosticAddress, List<Int>, (Int) -> Int?, Int) -> ResponseOutcome {
    override fun invoke(p1: DiagnosticAddress, p2: List<Int>, p3: (Int) -> Int?, p4: Int): ResponseOutcome =
        session.readDids(p1, p2, p3, p4)
}
