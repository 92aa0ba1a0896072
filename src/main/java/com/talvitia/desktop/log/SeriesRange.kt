package com.talvitia.desktop.log

/** The finite min and max of one column. */
data class SeriesRange(val min: Double, val max: Double) {
    /**
     * The value's place in the range on a 0–100 scale; a flat range puts every value at 50.
     */
    fun percentOf(value: Double): Double =
        if (max > min) (value - min) / (max - min) * 100.0 else 50.0
}
