/*
 * Summary of one Mode 03, 07 or 0A DTC request, as readDtcs fills it: ECUs expected, heard,
 * positive, refused or malformed.
 */
package com.talvitia.desktop.diagnostics

data class ModeRequestDiagnostics(
    val mode: Int,
    val requestCanId: Int?,
    val expectedEcuIds: Set<Int>,
    val ecuFrameIds: Set<Int>,
    val positiveEcuIds: Set<Int>,
    val negativeResponses: Map<Int, Int>,
    val malformedEcuIds: Set<Int>,
    val rxFrameCount: Int,
    val elapsedMs: Long,
    val result: String,
)
