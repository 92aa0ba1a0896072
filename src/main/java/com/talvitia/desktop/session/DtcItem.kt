package com.talvitia.desktop.session

/** Kody DTC mapowane na ECU; zachowuje ECU źródłowy. */
data class DtcItem(
    val code: String,
    val severity: String,
    val ecuId: Int
)
