package com.talvitia.desktop.diagnostics

/**
 * retryable defaults to false and applicable to true; a false applicable makes usable false.
 */
data class DidObservation(
    val definition: EnhancedDid,
    val receivedAtNanos: Long,
    val raw: String?,
    val validLayout: Boolean,
    val issue: String? = null,
    val retryable: Boolean = false,
    val applicable: Boolean = true,
) {
    /** True when the layout is valid, the definition has no raw reason and the observation applies. */
    val usable: Boolean
        get() = validLayout && definition.rawReason == null && applicable
}
