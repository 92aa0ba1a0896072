/*
 * Wraps a DiagnosticSession as a four-argument function value, so code that expects a plain
 * function type can read DIDs through this session.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticAddress
import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.diagnostics.ResponseOutcome

internal class ReadDidsRef(private val session: DiagnosticSession) :
    (DiagnosticAddress, List<Int>, (Int) -> Int?, Int) -> ResponseOutcome {
    /**
     * Every argument goes to session.readDids unchanged, and its outcome is returned as is.
     */
    override fun invoke(address: DiagnosticAddress, didList: List<Int>, lengthOf: (Int) -> Int?, timeoutMs: Int): ResponseOutcome =
        session.readDids(address, didList, lengthOf, timeoutMs)
}
