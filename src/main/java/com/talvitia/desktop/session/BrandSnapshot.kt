package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.Manufacturer

/** Immutable state of one manufacturer family's scan. */
data class BrandSnapshot(
  val family: Manufacturer? = null,
  val phase: ScanPhase = ScanPhase.IDLE,
  val checked: Int = 0,
  val total: Int = 0,
  val found: Int = 0,
  val confirmed: Set<String> = emptySet(),
  val remembered: Int = 0,
  val requests: Int = 0,
  val scanMs: Long = 0,
  val batch: Int = 0,
  val notice: String? = null,
  val rate: BrandRate? = null,
  val noAnswer: Manufacturer? = null,
)
