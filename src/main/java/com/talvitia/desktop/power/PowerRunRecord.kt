package com.talvitia.desktop.power

/** A recorded run. */
data class PowerRunRecord(
  val logId: String,
  val runId: PowerRunId,
  val requestId: Int? = null,
  val carLabel: String = "",
  val rows: Int = 0,
)
