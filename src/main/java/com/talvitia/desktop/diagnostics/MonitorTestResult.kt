/*
 * One decoded monitor test; the value and limits stay null when the scale id is unknown.
 */
package com.talvitia.desktop.diagnostics

data class MonitorTestResult(
    val ecu: Int,
    val mid: Int,
    val tid: Int,
    val scaleId: Int,
    val value: Double?,
    val minimum: Double?,
    val maximum: Double?,
    val unit: String,
    val status: TestStatus,
    val raw: String,
)
