package com.talvitia.desktop.session

/** Pacing rate of a scan. */
data class BrandRate(
  val cyclesPerSecond: Double,
  val requestsPerCycle: Int,
  val msPerRequest: Double,
  val dids: Int,
  val batch: Int,
)
