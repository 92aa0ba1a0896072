package com.talvitia.desktop.diagnostics

/**
 * The defaults assume a full reply. Set complete to false when only some values came back.
 */
data class FreezeEcuSnapshot(
    val ecu: Int,
    val dtc: String?,
    val values: List<FrozenValue>,
    val notice: String? = null,
    /** Whether every requested value for this ECU came back. */
    val complete: Boolean = true,
    /** Whether the ECU was confirmed to hold no data for this DTC. */
    val absenceConfirmed: Boolean = false,
)
