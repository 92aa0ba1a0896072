/*
 * Turns each column's point lines into pixel line segments. The column's range maps each value to
 * a percentage, and the area maps time and percentage to pixel coordinates. Columns without a
 * range are skipped, and all segments are wrapped with the area in a LineSegmentIndex.
 */
package com.talvitia.desktop.log

fun buildSegments(
    buckets: Map<Int, List<List<PlotPoint>>>,
    ranges: List<SeriesRange?>,
    area: GraphArea,
    minimumTime: Double,
    maximumTime: Double,
    yRange: GraphYRange,
): LineSegmentIndex {
    val output = mutableListOf<GraphLineSegment>()
    buckets.forEach { (column, lines) ->
        val range = ranges.getOrNull(column) ?: return@forEach
        lines.forEach { line ->
            line.indices.forEach { index ->
                // A lone point becomes a zero-length segment; otherwise the first point only starts the next one
                if (index == 0 && line.size > 1) return@forEach
                // Three points give the segments p0–p1 and p1–p2, while one point gives p0–p0.
                val start = line[maxOf(0, index - 1)]
                val end = line[index]
                output += GraphLineSegment(
                    area.valueToPixelX(start.time, minimumTime, maximumTime),
                    area.valueToPixelY(range.percentOf(start.value), yRange),
                    area.valueToPixelX(end.time, minimumTime, maximumTime),
                    area.valueToPixelY(range.percentOf(end.value), yRange),
                )
            }
        }
    }
    return LineSegmentIndex(area, output)
}
