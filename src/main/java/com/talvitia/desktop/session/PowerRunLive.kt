package com.talvitia.desktop.session

/**
 * Defaults describe a run before any row: zero counts, no rpm yet.
 */
internal data class PowerRunLive(
    val logId: String,
    val fileName: String,
    val simulation: Boolean,
    val rows: Int = 0,
    val elapsedSeconds: Double = 0.0,
    val startRpm: Double? = null,
    val maxRpm: Double? = null
)
