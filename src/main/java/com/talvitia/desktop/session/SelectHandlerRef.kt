/*
 * Holds a ReadingValidator and forwards DID and raw-byte pairs, with a brand context, to
 * buildReport, returning its report unchanged.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.BrandContext
import com.talvitia.desktop.diagnostics.EnhancedDid
import com.talvitia.desktop.diagnostics.ReadingValidator

internal class SelectHandlerRef(private val validator: ReadingValidator) {
    /**
     * Both arguments pass straight through, and the list is not filtered or reordered first.
     */
    internal fun selectHandler(list: List<Pair<EnhancedDid, ByteArray>>, brandContext: BrandContext) = validator.buildReport(list, brandContext)
}
