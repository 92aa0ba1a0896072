package com.talvitia.desktop.log

/** One kept sample of a column: its row index, time and value. */
data class PlotPoint(val row: Int, val time: Double, val value: Double)
