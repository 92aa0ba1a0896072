/*
 * Maps data values to pixel positions inside a rectangular plot area and back. Y is inverted so
 * larger values sit nearer the top, and the reverse mappings clamp results to the area's value
 * range.
 */
package com.talvitia.desktop.log

import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Размеры и координаты области графика с преобразованиями между значениями и пикселями.
 */
data class GraphArea(val left: Float, val top: Float, val width: Float, val height: Float) {
    fun valueToPixelX(value: Double, min: Double, max: Double): Float =
        left + ((value - min) / (max - min)).times(width).toFloat()

    /**
     * Example: top 0, height 100, range 0..10 gives y 0 for value 10 and y 100 for value 0.
     */
    fun valueToPixelY(value: Double, range: GraphYRange): Float =
        top + (((range.max - value) / range.span).toFloat() * height)

    /**
     * Width is floored at 1 to avoid dividing by zero, and the fraction is clamped, so an x left
     * of the area yields min.
     */
    fun pixelXToValue(x: Float, min: Double, max: Double): Double =
        min + ((x - left) / width.coerceAtLeast(1f)).coerceIn(0f, 1f) * (max - min)

    fun pixelYToValue(y: Float, range: GraphYRange): Double =
        range.max - ((y - top) / height.coerceAtLeast(1f)).coerceIn(0f, 1f) * range.span
}
