/*
 * Turns pointer gestures and point labels into graph geometry. clipToBounds clamps a dragged pixel
 * rectangle to the plot area and converts it to a time selection plus a value range. It returns
 * null when the result is too small or degenerate. placeLabels lays out labels along one vertical
 * point line, visiting them top to bottom so that each placed label becomes an obstacle for the
 * next. For each label it scores every horizontal and vertical candidate against earlier labels,
 * plotted line bands and the point itself. Band lookups are cached per x and width for one call.
 */
package com.talvitia.desktop.log

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

internal object LabelLayout {
    fun clipToBounds(
        area: GraphArea,
        firstX: Float,
        firstY: Float,
        lastX: Float,
        lastY: Float,
        customStart: Double,
        customEnd: Double,
        yRange: GraphYRange,
        minSize: Float
    ): GraphRectangle? {
        // Sorting each pair first makes the drag direction irrelevant, e.g. firstX=300, lastX=100
        // gives left=100, right=300 before clamping.
        val left = min(firstX, lastX).coerceIn(area.left, area.left + area.width)
        val right = max(firstX, lastX).coerceIn(area.left, area.left + area.width)
        val top = min(firstY, lastY).coerceIn(area.top, area.top + area.height)
        val bottom = max(firstY, lastY).coerceIn(area.top, area.top + area.height)
        // Rejects clicks and very thin drags, measured after clipping, so a drag mostly outside
        // the area can also fail.
        if (right - left < minSize || bottom - top < minSize) return null
        if (customEnd <= customStart) return null

        val start = area.pixelXToValue(left, customStart, customEnd)
        val end = area.pixelXToValue(right, customStart, customEnd)
        // The bottom pixel gives the first value and the top pixel the second; the check below
        // needs the second to exceed the first by at least 1e-6.
        val topValue = area.pixelYToValue(bottom, yRange)
        val bottomValue = area.pixelYToValue(top, yRange)
        if (end <= start || bottomValue - topValue < 1e-6) return null
        return GraphRectangle(TimeSelection(start, end), GraphYRange(topValue, bottomValue))
    }

    fun placeLabels(
        labels: List<PointLabelSize>,
        pointX: Float,
        area: GraphArea,
        pointRadius: Float,
        index: LineSegmentIndex?,
        minimumPointDistance: Float
    ): List<PointLabelPlacement> {
        val placed = mutableListOf<PointLabelPlacement>()
        val bandsCache = LinkedHashMap<Pair<Float, Float>, List<GraphLineBand>>()

        // Ordering by y, then column, makes the placement deterministic, since later labels avoid
        // those already placed.
        val orderedLabels = labels.sortedWith(compareBy<PointLabelSize>({ it.y }, { it.column }))

        orderedLabels.forEach { label ->
            val width = label.width.coerceAtMost(area.width)
            val height = label.height.coerceAtMost(area.height)
            val above = label.y - minimumPointDistance - height
            val below = label.y + minimumPointDistance
            // Prefers the space above the point when it fits, e.g. y=15, distance=6, height=14,
            // top=0 gives above=-5, so below=21 is used, clamped to fit.
            val preferredSide = if (above >= area.top) above else below.coerceAtMost(area.top + area.height - height)

            // Tries up to eight slots on each side of the point, each step being one label width
            // plus two radii, plus both area edges. Example: pointX=100, radius=3, width=40 gives
            // right slots 103, 149, … and left slots 57, 11, …; anything outside the area is
            // dropped.
            val horizontalCandidates = buildList {
                repeat(8) { step ->
                    add(pointX + pointRadius + step * (width + pointRadius * 2f))
                    add(pointX - pointRadius - width - step * (width + pointRadius * 2f))
                }
                add(area.left)
                add(area.left + area.width - width)
            }.filter { it >= area.left && it + width <= area.left + area.width }
                .distinct()

            var best: PointLabelPlacement? = null
            var bestScore = Float.POSITIVE_INFINITY
            horizontalCandidates.forEach { x ->
                val neighbors = placed.filter { x < it.left + it.width + pointRadius && x + width + pointRadius > it.left }
                // Width differs between labels, so it is part of the key along with x.
                val bands = bandsCache.getOrPut(x to width) {
                    index?.findBands(x, x + width, minimumPointDistance).orEmpty()
                }
                // Vertical candidates sit just clear of the point, of each horizontally
                // overlapping label and of each line band, plus the area edges.
                val verticalCandidates = buildList {
                    add(above)
                    add(below)
                    neighbors.forEach { neighbor ->
                        add(neighbor.top - height - pointRadius)
                        add(neighbor.top + neighbor.height + pointRadius)
                    }
                    bands.forEach { band ->
                        add(band.top - height)
                        add(band.bottom)
                    }
                    add(area.top)
                    add(area.top + area.height - height)
                }.filter { it >= area.top && it + height <= area.top + area.height }
                    .distinct()

                verticalCandidates.forEach { y ->
                    // Covering lines or the point weighs most, then overlapping placed labels, then distance.
                    var score = 0f
                    score += neighbors.count { y < it.top + it.height + pointRadius && y + height + pointRadius > it.top }
                        .toFloat() * 100_000f
                    score += bands.count { y < it.bottom && y + height > it.top }.toFloat() * 1_000_000f
                    if (y < label.y + minimumPointDistance && y + height > label.y - minimumPointDistance) score += 1_000_000f
                    score += abs(y - preferredSide)
                    // Horizontal offset is weighted lightly, so 50 px sideways adds only 9.
                    // Because of the strict comparison, ties keep the earliest candidate tried.
                    score += abs(x + width / 2f - pointX) * 0.18f
                    if (score < bestScore) {
                        bestScore = score
                        best = PointLabelPlacement(label.column, x, y, width, height)
                    }
                }
            }

            // The fallback uses the left edge; max keeps the clamp's upper bound from falling
            // below area.top.
            placed += best ?: PointLabelPlacement(
                label.column,
                area.left,
                preferredSide.coerceIn(area.top, max(area.top, area.top + area.height - height)),
                width,
                height
            )
        }
        return placed
    }
}
