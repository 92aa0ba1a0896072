/*
 * Finds the row with time nearest a target inside a time window; row indices are sorted once by
 * time, ties by index, and each query binary-searches that order.
 */
package com.talvitia.desktop.log

import kotlin.math.abs

class RowFinder(private val rows: List<LogRow>) {
    private val sortedIndices: List<Int> = rows.indices.sortedWith(
        compareBy<Int> { rows[it].time }.thenBy { it }
    )

    // Checks the two rows around the insertion point and returns the first sorted index sharing the closer one's time.
    fun nearestInRange(value: Double, low: Double, high: Double): Int? {
        val insertion = lowerBound(value)
        val nearest = listOfNotNull(sortedIndices.getOrNull(insertion), sortedIndices.getOrNull(insertion - 1))
            .filter { rows[it].time in low..high }
            .minWithOrNull(compareBy<Int> { abs(rows[it].time - value) }.thenBy { rows[it].time })
        // Searching again for the chosen time returns the lowest index among equal-time rows, e.g.
        // rows 4 and 1 at 2.0 give 1.
        return nearest?.let { sortedIndices[lowerBound(rows[it].time)] }
    }

    /**
     * Gives the first sorted position whose time is not below value, or the size if none is.
     */
    private fun lowerBound(value: Double): Int {
        var low = 0
        var high = sortedIndices.size
        while (low < high) {
            val middle = (low + high) / 2
            if (rows[sortedIndices[middle]].time < value) low = middle + 1 else high = middle
        }
        return low
    }
}
