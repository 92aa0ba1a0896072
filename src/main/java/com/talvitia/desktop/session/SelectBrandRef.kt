/*
 * Holds a UdsCatalog and forwards DID and raw-byte pairs, with a brand context, to its analyze
 * method, returning whatever analyze returns.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.BrandContext
import com.talvitia.desktop.diagnostics.EnhancedDid
import com.talvitia.desktop.diagnostics.UdsCatalog

internal class SelectBrandRef(private val catalog: UdsCatalog) {
    internal fun selectBrand(list: List<Pair<EnhancedDid, ByteArray>>, brandContext: BrandContext) = catalog.analyze(list, brandContext)
}
