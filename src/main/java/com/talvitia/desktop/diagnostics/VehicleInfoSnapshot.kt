/*
 * Per-ECU info snapshots plus an optional notice, empty by default.
 */
package com.talvitia.desktop.diagnostics

data class VehicleInfoSnapshot(
    val ecus: List<EcuInfoSnapshot> = emptyList(),
    val notice: String? = null,
)
