/*
 * Holds buildReport output: accepted frames and rejection reasons, both keyed by DID, plus the
 * resolved fuel.
 */
package com.talvitia.desktop.diagnostics

class DiagnosisReport(
    val records: Map<Int, EnhancedDid>,
    val descriptions: Map<Int, String>,
    val fuel: FuelType,
)
