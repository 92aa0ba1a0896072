/*
 * A straight line piece from (x1, y1) to (x2, y2) in drawing coordinates.
 */
package com.talvitia.desktop.log

data class GraphLineSegment(
    val x1: Float,
    val y1: Float,
    val x2: Float,
    val y2: Float,
)
