package com.talvitia.desktop.log

/** A cursor label to place: its column, the point's y and the label's size in pixels. */
data class PointLabelSize(val column: Int, val y: Float, val width: Float, val height: Float)

/** Where LabelLayout.placeLabels put a column's label. */
data class PointLabelPlacement(
    val column: Int,
    val left: Float,
    val top: Float,
    val width: Float,
    val height: Float,
)
