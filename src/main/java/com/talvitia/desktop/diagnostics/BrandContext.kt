package com.talvitia.desktop.diagnostics

/**
 * Context record passed to brand profiles: engine speed, barometric pressure,
 * fuel type and ambient temperature, each optional.
 */
data class BrandContext(
    val rpm: Double? = null,       // current engine RPM; null = unknown
    val baroKpa: Double? = null,   // barometric pressure, optional
    val fuel: FuelType = FuelType.ANY,
    val ambientC: Double? = null,   // ambient temperature, optional
) {
    // Below 400 rpm the engine counts as cranking.
    val isNotCranking get() = rpm == null || rpm >= 400.0
    /**
     * Always the negation of isNotCranking, because unknown rpm counts as not cranking.
     */
    val isCranking get() = rpm != null && rpm < 400.0

    companion object {
        /**
         * Shared instance with no readings and fuel ANY.
         */
        val EMPTY = BrandContext()
    }
}
