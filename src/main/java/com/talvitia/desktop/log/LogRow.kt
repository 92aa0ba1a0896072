/*
 * One log row: its line number, time, cell texts and numeric values.
 */
package com.talvitia.desktop.log

data class LogRow(
    val line: Int,
    val time: Double,
    val cells: List<String>,
    val values: DoubleArray,
    val breakBefore: Boolean,
    val timeText: String,
    val observed: Set<Int>?,
    val rawDiagnostics: String?
)
