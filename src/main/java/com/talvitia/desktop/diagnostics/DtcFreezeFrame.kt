/*
 * Pairs one ECU snapshot with its frame number and read time.
 */
package com.talvitia.desktop.diagnostics

import java.time.Instant

data class DtcFreezeFrame(
    val frame: Int,
    val ecu: FreezeEcuSnapshot,
    val readAt: Instant?,
)
