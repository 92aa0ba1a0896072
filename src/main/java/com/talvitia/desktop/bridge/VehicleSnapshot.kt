package com.talvitia.desktop.bridge

/** Снимок состояния, выдаваемый [VehicleSimulator]. */
data class VehicleSnapshot(
    val seconds: Double,
    val speed: Double,
    val rpm: Double,
    val gear: Int,          // 0..4
    val load: Double,
    val throttle: Double,
    val coolant: Double,
    val intake: Double,
    val voltage: Double,
)
