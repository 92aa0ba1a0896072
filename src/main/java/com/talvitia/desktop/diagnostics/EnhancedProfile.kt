/*
 * Describes one manufacturer profile: its diagnostic address, DID set and source.
 */
package com.talvitia.desktop.diagnostics

data class EnhancedProfile(
    val id: String,
    val version: Int,
    val family: Manufacturer,
    val address: DiagnosticAddress,
    val dids: Set<Int>,
    val source: String,
)
