/*
 * Bundles the run id, codes, vehicle details and free-text fields that submitAnalysis takes for
 * one analysis.
 */
package com.talvitia.desktop.dtc

import com.talvitia.desktop.power.PowerRunId

/** Full DTC-analysis submission. */
data class DtcAnalysisRequest(
    val runId: PowerRunId,
    val codes: List<DtcCodeItem>,
    val vin: String,
    val calid: String,
    val cvn: String,
    val appVersion: String,
    val adapterInfo: String,
    val model: String,
    val engine: String,
    val power: String,
    val fuel: String,
    val transmission: String,
    val year: String,
    val mileage: String,
    val problem: String,
    val freezeFrame: String,
    val lang: String,
) {
    init {
        // An empty code list makes construction throw IllegalArgumentException, so every request
        // carries at least one code.
        require(codes.isNotEmpty()) { "an analysis needs at least one code" }
    }
}
