package com.talvitia.desktop.diagnostics

/** DIDs of the UDS catalog registered for a manufacturer family. */
object ProfileCandidates {
    /**
     * Returns an empty list, never null, when no catalog exists for the family.
     */
    fun candidates(family: Manufacturer): List<EnhancedDid> =
        UdsCatalog.forManufacturer(family)?.rawGroups ?: emptyList()
}
