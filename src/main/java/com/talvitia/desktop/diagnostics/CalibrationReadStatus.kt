/*
 * Pairs a CalibrationStatus with the physical flag and an optional nrc value.
 */
package com.talvitia.desktop.diagnostics

data class CalibrationReadStatus(val status: CalibrationStatus, val physical: Boolean, val nrc: Int?)
