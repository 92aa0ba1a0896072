/*
 * Graph display preferences; defaults: 2.0-second gap, CURSOR interaction, everything shown.
 */
package com.talvitia.desktop.settings

data class GraphPreferences(
    val gapSeconds: Double = 2.0,
    val interaction: String = "CURSOR",
    val showLabels: Boolean = true,
    val valuesVisible: Boolean = true,
)
