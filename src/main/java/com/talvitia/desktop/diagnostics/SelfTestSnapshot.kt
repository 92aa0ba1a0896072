/*
 * Holds monitor test results and an optional notice, empty by default.
 */
package com.talvitia.desktop.diagnostics

data class SelfTestSnapshot(
    val tests: List<MonitorTestResult> = emptyList(),
    val notice: String? = null,
)
