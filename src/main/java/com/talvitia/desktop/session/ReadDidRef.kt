/*
 * Presents the session's readDid as a three-argument function, passing address, identifier and
 * timeout through and returning its outcome unchanged.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticAddress
import com.talvitia.desktop.diagnostics.DiagnosticSession
import com.talvitia.desktop.diagnostics.Outcome

internal class ReadDidRef(private val session: DiagnosticSession) : (DiagnosticAddress, Int, Int) -> Outcome {
    override fun invoke(address: DiagnosticAddress, did: Int, timeoutMs: Int): Outcome = session.readDid(address, did, timeoutMs)
}
