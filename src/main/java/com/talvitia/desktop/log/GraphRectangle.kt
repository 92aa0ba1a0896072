/*
 * Pairs a TimeSelection with a GraphYRange to describe a region on both axes.
 */
package com.talvitia.desktop.log

data class GraphRectangle(
    val time: TimeSelection,
    val y: GraphYRange,
)
