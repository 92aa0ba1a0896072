/*
 * Carries a graph canvas's width and height as floats.
 */
package com.talvitia.desktop.log

data class GraphCanvasSize(val width: Float, val height: Float)
