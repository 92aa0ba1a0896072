package com.talvitia.desktop.power

/**
 * A null reading always fails both checks; both bounds are inclusive.
 */
object Thresholds {
    /** Обороты в диапазоне 1000–2000 включительно. */
    fun isRpmInRange(rpm: Double?): Boolean = rpm != null && rpm in 1000.0..2000.0

    /** Скорость не ниже 35. */
    fun isSpeedAtLeast35(speed: Double?): Boolean = speed != null && speed >= 35.0
}
