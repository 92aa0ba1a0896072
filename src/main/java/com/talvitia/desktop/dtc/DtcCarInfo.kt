/*
 * Holds raw vehicle text fields that DtcCar.fromCarInfo normalizes.
 */
package com.talvitia.desktop.dtc

data class DtcCarInfo(
    val make: String = "",
    val model: String = "",
    val year: String = "",
    val engine: String = "",
    val transmission: String = ""
)
