/*
 * A vertical extent from top to bottom, as returned by LineSegmentIndex.findBands.
 */
package com.talvitia.desktop.log

data class GraphLineBand(val top: Float, val bottom: Float)
