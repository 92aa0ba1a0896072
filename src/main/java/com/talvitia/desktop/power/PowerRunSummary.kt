/*
 * Immutable summary of a recorded run's row count, duration, and start and peak RPM and speed.
 */
package com.talvitia.desktop.power

data class PowerRunSummary(
  val rows: Int,
  val durationSeconds: Double,
  val startRpm: Double?,
  val maxRpm: Double?,
  val startSpeed: Double?,
  val maxSpeed: Double?,
)
