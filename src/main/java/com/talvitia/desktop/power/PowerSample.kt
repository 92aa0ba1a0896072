package com.talvitia.desktop.power

/**
 * One reporting tick.
 *
 * RPM and speed are each optional.
 */
data class PowerSample(
  val time: Double,
  val rpm: Double?,
  val speed: Double?,
)
