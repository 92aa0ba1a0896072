/*
 * Immutable snapshot of what was found about one vehicle's sources, routes, fields and
 * enhanced-data coverage; its only behaviour is resolving the checked enhanced keys.
 */
package com.talvitia.desktop.diagnostics

data class VehicleCapabilities(
    val signature: String,
    val sources: Map<Int, Set<String>>,
    val routes: Map<String, Int>,
    val fields: Set<String>,
    val selection: Set<String>,
    val enhancedDefinitions: Set<String>,
    val standardComplete: Boolean,
    val enhancedComplete: Boolean,
    val layouts: Set<String>,
    val searchHistory: VehicleSearchHistory?,
    val enhancedChecked: Set<String>?,
    val simosIdentity: String?,
    val groupedProbeUnsafe: Boolean,
    val groupedProbeVerified: Boolean,
) {
    /**
     * An explicitly stored set wins. Otherwise a complete enhanced scan falls back to the maker's
     * unsupported keys from SensorCatalog, and an incomplete one gives an empty set.
     */
    fun resolveEnhancedChecked(manufacturer: Manufacturer): Set<String> = enhancedChecked
        ?: if (enhancedComplete) SensorCatalog.getUnsupportedKeys(manufacturer) else emptySet()
}
