/*
 * Pairs a column index with its name, unit, raw text and optional percentage.
 */
package com.talvitia.desktop.log

data class GraphLabelValue(
    val column: Int,
    val name: String,
    val unit: String,
    val raw: String,
    val percent: Double?,
)
