/*
 * Running min/max bounds; include returns a widened copy and never mutates.
 */
package com.talvitia.desktop.session

data class LiveRange(val min: Double, val max: Double) {
    fun include(value: Double) = LiveRange(minOf(min, value), maxOf(max, value))
}
