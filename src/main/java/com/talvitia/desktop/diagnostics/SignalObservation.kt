package com.talvitia.desktop.diagnostics

/** A decoded signal value with the time it was received. */
data class SignalObservation(
    val key: String,
    val value: Double,
    val ecu: Int?,
    val receivedAtNanos: Long
)
