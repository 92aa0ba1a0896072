/*
 * Indexes graph line segments by x so that a query can find the vertical bands a line occupies
 * within an x interval. Construction drops segments with non-finite coordinates and those wholly
 * outside the viewport's horizontal extent. It then records each remaining segment's index in
 * every one of 32 equal-width buckets that its x range covers. findBands scans only the buckets
 * that cover the padded query range and clips each candidate segment to that range. It returns the
 * padded y extents, clamped to the viewport, merged into disjoint bands sorted by top.
 */
package com.talvitia.desktop.log

import kotlin.math.floor

class LineSegmentIndex(
    private val viewport: GraphArea,
    allSegments: List<GraphLineSegment>,
) {
    /**
     * Kept segments must overlap viewport.left to viewport.left + width horizontally; non-finite
     * coordinates would break both bucketing and interpolation.
     */
    private val segments = allSegments.filter { segment ->
        segment.x1.isFinite() &&
                segment.y1.isFinite() &&
                segment.x2.isFinite() &&
                segment.y2.isFinite() &&
                maxOf(segment.x1, segment.x2) >= viewport.left &&
                minOf(segment.x1, segment.x2) <= viewport.left + viewport.width
    }
    /**
     * Each bucket holds indices into segments; a segment spanning several buckets appears in each
     * of them, so queries must deduplicate.
     */
    private val buckets = Array(BUCKET_COUNT) { mutableListOf<Int>() }

    init {
        segments.forEachIndexed { index, segment ->
            val first = bucketFor(minOf(segment.x1, segment.x2))
            val last = bucketFor(maxOf(segment.x1, segment.x2))
            // Because bucketFor clamps, parts of a segment reaching past the viewport edges land
            // in the first or last bucket.
            for (bucket in first..last) {
                buckets[bucket].add(index)
            }
        }
    }

    fun findBands(
        from: Float,
        to: Float,
        padding: Float,
    ): List<GraphLineBand> {
        // Without this set, a segment found in several scanned buckets would produce duplicate
        // bands.
        val seen = hashSetOf<Int>()
        val result = mutableListOf<GraphLineBand>()
        val visibleFrom = from - padding
        val visibleTo = to + padding
        for (bucket in bucketFor(visibleFrom)..bucketFor(visibleTo)) {
            for (index in buckets[bucket]) {
                if (!seen.add(index)) continue
                val segment = segments[index]
                // Bucket membership is only coarse, so the exact x overlap with the padded
                // interval is checked again.
                if (maxOf(segment.x1, segment.x2) < visibleFrom ||
                    minOf(segment.x1, segment.x2) > visibleTo
                ) continue
                val lower: Float
                val upper: Float
                val deltaX = segment.x2 - segment.x1
                // A vertical segment cannot be parameterised by x, so its whole length counts.
                if (deltaX == 0f) {
                    lower = 0f
                    upper = 1f
                } else {
                    // t1 and t2 are the segment parameters where it crosses the interval ends; for
                    // example, x1=0, x2=10 and an interval of 2..4 give 0.2..0.4.
                    val t1 = (visibleFrom - segment.x1) / deltaX
                    val t2 = (visibleTo - segment.x1) / deltaX
                    lower = maxOf(0f, minOf(t1, t2))
                    upper = minOf(1f, maxOf(t1, t2))
                }
                // After clamping to 0..1, lower above upper means the segment misses the interval.
                if (lower > upper) continue
                // Continuing the example, y1=0 and y2=100 give startY 20 and endY 40.
                val startY = segment.y1 + (segment.y2 - segment.y1) * lower
                val endY = segment.y1 + (segment.y2 - segment.y1) * upper
                // Pads vertically and clamps to the viewport; padding 3 with viewport top 0 and
                // height 200 turns 20..40 into 17..43.
                val top = maxOf(viewport.top, minOf(startY, endY) - padding)
                val bottom = minOf(
                    viewport.top + viewport.height,
                    maxOf(startY, endY) + padding,
                )
                // bottom falls below top only when the clipped part lies entirely above or below
                // the viewport.
                if (bottom >= top) result.add(GraphLineBand(top, bottom))
            }
        }
        // Merge overlapping or touching bands after sorting them by top edge.
        return result
            .sortedBy { it.top }
            .fold(mutableListOf()) { merged, band ->
                val last = merged.lastOrNull()
                // Because the test is strict, a band whose top equals the previous bottom is
                // merged; for example, 10..20 then 15..30 become 10..30.
                if (last == null || band.top > last.bottom) {
                    merged.add(band)
                } else {
                    merged[merged.lastIndex] = GraphLineBand(last.top, maxOf(last.bottom, band.bottom))
                }
                merged
            }
    }

    // Maps an x coordinate to a bucket index across the viewport width, clamped to the valid range.
    private fun bucketFor(x: Float): Int {
        // Widths below 1 are treated as 1 to avoid dividing by zero; with left 100 and width 320,
        // x=150 gives 0.15625, which maps to bucket 5.
        val fraction = (x - viewport.left) / viewport.width.coerceAtLeast(1f)
        return (floor(fraction * buckets.size).toInt())
            .coerceIn(buckets.indices)
    }

    private companion object {
        const val BUCKET_COUNT = 32
    }
}
