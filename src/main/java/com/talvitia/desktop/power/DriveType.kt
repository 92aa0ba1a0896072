/*
 * Gives each drive layout a display label in Russian or English and a wire code.
 */
package com.talvitia.desktop.power

import com.talvitia.desktop.locale.localize

enum class DriveType(private val ruLabel: String, private val enLabel: String, val wireCode: String) {
    FRONT("Передний", "Front-wheel drive", "FWD"),
    REAR("Задний", "Rear-wheel drive", "RWD"),
    ALL("Полный", "All-wheel drive", "AWD");

    /**
     * Computed through localize on every read rather than stored.
     */
    val label: String get() = localize(ruLabel, enLabel)
}
