/*
 * Computes the numbers behind the log chart: per-column value ranges, evenly spaced axis ticks,
 * canvas and plot sizes at one fixed width-to-height ratio, label rows for one data row, and the
 * zoomed time window. Ranges from columnRanges feed buildRows, which turns each value into a
 * percentage of its column's range.
 */
package com.talvitia.desktop.log

import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Non-finite values are skipped, so a column with no finite value gets null instead of a range.
 */
fun columnRanges(doc: LogDocument): List<SeriesRange?> =
    doc.columns.indices.map { c ->
        var min = Double.POSITIVE_INFINITY
        var max = Double.NEGATIVE_INFINITY
        doc.rows.forEach { row -> if (row.values[c].isFinite()) { min = minOf(min, row.values[c]); max = maxOf(max, row.values[c]) } }
        if (min.isFinite()) SeriesRange(min, max) else null
    }

fun niceTicks(min: Double, max: Double, count: Int): List<TimeTick> {
    val span = max - min
    if (!span.isFinite() || span <= 0) return emptyList()
    val raw = span / count.coerceAtLeast(1)
    val scale = 10.0.pow(floor(log10(raw)))
    // Example: min 0, max 7, count 5 gives raw 1.4, scale 1, step 2, decimals 0, first 0, and
    // ticks 0, 2, 4, 6.
    val step = listOf(1.0, 2.0, 5.0, 10.0).first { it * scale >= raw } * scale
    val decimals = (-floor(log10(step)).toInt()).coerceIn(0, 9)
    val first = ceil(min / step) * step
    // The 1e-8 step tolerance absorbs float error at the top tick, and near-zero values are
    // printed as 0 so they never show as -0.
    return (0..count + 2)
        .map { first + it * step }
        .takeWhile { it <= max + step * 1e-8 }
        .map { value -> TimeTick(value, "%.${decimals}f".format(Locale.US, if (abs(value) < step * 1e-8) 0.0 else value)) }
}

// Canvas size for a view width, keeping the plot's aspect ratio
fun pageSize(viewWidth: Float): GraphCanvasSize {
    // The width never drops below 810, and the height uses the same ratio as layoutPlot.
    val width = (viewWidth - 288f - 14f).coerceAtLeast(810f)
    return GraphCanvasSize(width, 52f + (width - 70f) / 1.9984545f)
}

fun buildRows(doc: LogDocument, row: Int, visible: Set<Int>, ranges: List<SeriesRange?>): List<GraphLabelValue> =
    visible.sorted().map { column ->
        val cell = doc.rows[row].cells[column + 1].ifBlank { "—" }
        val value = doc.rows[row].values[column]
        GraphLabelValue(
            column,
            doc.columns[column].name,
            doc.columns[column].unit.orEmpty(),
            cell,
            value.takeIf(Double::isFinite)?.let { ranges.getOrNull(column)?.percentOf(it) },
        )
    }

fun layoutPlot(
    canvasWidth: Float,
    canvasHeight: Float,
    plotLeftPx: Float,
    plotTopPx: Float,
    rightPaddingPx: Float,
    bottomPaddingPx: Float,
): GraphArea {
    val availableWidth = max(canvasWidth - plotLeftPx - rightPaddingPx, 1f)
    val availableHeight = max(canvasHeight - plotTopPx - bottomPaddingPx, 1f)
    // Takes the widest plot that fits at the fixed ratio, then centres it horizontally in the free
    // width.
    val width = min(availableWidth, availableHeight * 1.9984545f)
    return GraphArea(plotLeftPx + (availableWidth - width) / 2f, plotTopPx, width, width / 1.9984545f)
}

fun visibleRange(min: Double, max: Double, anchor: Double, zoom: Double): Pair<Double, Double> {
    // The anchor keeps its relative position: range 0..100, anchor 20 and zoom 0.5 give ratio 0.2,
    // span 50 and the window 10..60.
    val ratio = ((anchor - min) / (max - min)).coerceIn(0.0, 1.0)
    val span = (max - min) * zoom
    return Pair(anchor - span * ratio, anchor + span * (1 - ratio))
}
