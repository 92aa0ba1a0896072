/*
 * Lists the product sections a paid feature can belong to; each carries Russian and English
 * labels.
 */
package com.talvitia.desktop.settings

import com.talvitia.desktop.locale.localize

/** A paid capability's place in the product. */
enum class FeatureSection(
    private val ruLabel: String,
    private val enLabel: String,
) {
    LOGS_AND_GRAPHS("My Logs и графики", "My Logs and graphs"),
    LIVE_DATA("Live Data", "Live Data"),
    DTC_REPORTS("DTC и отчёты", "DTC and reports"),
    POWER_TEST("Замер мощности", "Power Test");

    /**
     * A getter, so localize runs on every read instead of once.
     */
    val title: String get() = localize(ruLabel, enLabel)
}
