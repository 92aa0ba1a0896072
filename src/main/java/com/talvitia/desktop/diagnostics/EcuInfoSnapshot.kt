/*
 * Pairs one ECU with its supported codes and the info items read from it.
 */
package com.talvitia.desktop.diagnostics

data class EcuInfoSnapshot(
    val ecu: Int,
    val supported: Set<Int>,
    val items: List<VehicleInfoItem>,
)
