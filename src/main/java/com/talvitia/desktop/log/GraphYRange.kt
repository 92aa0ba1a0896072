/*
 * A finite vertical value window with max above min, defaulting to 0..105.
 */
package com.talvitia.desktop.log

data class GraphYRange(val min: Double = 0.0, val max: Double = 105.0) {
    init {
        require(min.isFinite() && max.isFinite() && max > min)
    }

    val span get() = max - min

    fun shift(delta: Double): GraphYRange {
        // Moves the window but keeps its span, clamped to 0..105; for example, 0..50 shifted by 80
        // becomes 55..105.
        val mn = (min + delta).coerceIn(0.0, (105.0 - span).coerceAtLeast(0.0))
        return GraphYRange(mn, mn + span)
    }
}
