/*
 * One labelled vehicle info entry with its values and an optional notice.
 */
package com.talvitia.desktop.diagnostics

data class VehicleInfoItem(
    val id: Int,
    val label: String,
    val values: List<String>,
    val notice: String?,
)
