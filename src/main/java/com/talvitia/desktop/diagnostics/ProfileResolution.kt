package com.talvitia.desktop.diagnostics

/**
 * Which [EnhancedProfile] family (if any) was resolved, with its [status],
 * the [active] profiles and the display-only [candidates].
 */
data class ProfileResolution(
    val family: Manufacturer?,
    val status: ResolutionStatus,
    val active: List<EnhancedProfile> = emptyList(),
    val candidates: List<String> = emptyList(),
)
