package com.talvitia.desktop.diagnostics

import java.time.Instant

/**
 * Frame 0 with no ECUs and no notice is the default, empty snapshot.
 */
data class FreezeFrameSnapshot(
    val frame: Int = 0,
    val ecus: List<FreezeEcuSnapshot> = emptyList(),
    val notice: String? = null,
    /** When the data was read from the vehicle, if known. */
    val readAt: Instant? = null,
)
