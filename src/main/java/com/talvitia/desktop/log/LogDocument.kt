/*
 * Holds the columns, rows, metadata pairs and warning texts of one log.
 */
package com.talvitia.desktop.log

data class LogDocument(
    val columns: List<LogColumn>,
    val rows: List<LogRow>,
    val metadata: Map<String, String>,
    val warnings: List<String>,
) {
    /**
     * Computed once at construction; with no rows both bounds are 0.0, giving a zero-length time
     * range.
     */
    val minTime: Double = rows.minOfOrNull { it.time } ?: 0.0
    val maxTime: Double = rows.maxOfOrNull { it.time } ?: 0.0
}
