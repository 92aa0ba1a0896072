package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticAddress
import com.talvitia.desktop.diagnostics.DiagnosticSession

internal class ReadDidsRef(private val session: DiagnosticSession) {
    /**
     * Passes all arguments to session.readDids unchanged and in the same order.
     */
    internal fun readMultiDids(address: DiagnosticAddress, list: List<Int>, value: (Int) -> Int, i: Int) = session.readDids(address, list, value, i)
}
