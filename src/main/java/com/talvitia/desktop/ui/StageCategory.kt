/*
 * Two stage categories whose label is localized again on every read, from a Russian and an English
 * text.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.locale.localize

internal enum class StageCategory(private val russianLabel: String, private val englishLabel: String) {
    MAIN("Основные", "General"),
    PAID("Платные возможности", "Paid features");

    val label: String
        get() = localize(russianLabel, englishLabel)
}
