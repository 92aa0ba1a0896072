package com.talvitia.desktop.session

/** The full standard search: running, or where an interrupted one stopped ([checkpoint]). */
data class FullScanState(
    val isRunning: Boolean = false,
    val checkpoint: Int? = null,
    val checked: Int = 0,
    val total: Int = 0,
)
