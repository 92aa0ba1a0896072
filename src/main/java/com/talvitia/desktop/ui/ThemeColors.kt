/*
 * Holds fixed colors as one shared object, so every caller reads the same instances. Each value is
 * built from a 32-bit ARGB literal whose top byte FF makes it fully opaque.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.graphics.Color

/**
 * blueLight and needle hold the same value, so changing one leaves the other as it is.
 */
internal object ThemeColors {
    /**
     * Each val is created once, when ThemeColors is first accessed.
     */
    val inner = Color(0xFF202027)
    val blueGlow = Color(0xFF16161B)
    val bgLeft = Color(0xFF111115)
    val panelBorder = Color(0xFF2C2C36)
    val wedgeGhost = Color(0xFF2A2A33)
    val blueLeft = Color(0xFF850316)
    val blueLight = Color(0xFFE0465A)
    val hubFrom = Color(0xFF18181D)
    val hubStroke = Color(0xFF24242C)
    val redDanger = Color(0xFF7A0F1F)
    val redFilled = Color(0xFFC4203A)
    val deepBlue = Color(0xFF3E3E4A)
    val midBlue = Color(0xFF9B9BA6)
    val fadedBlue = Color(0xFF55555F)

    /**
     * Names are not a reliable guide to hue, so check each literal before reusing a color.
     */
    val paleBlue = Color(0xFFE6E6EC)
    val cream70 = Color(0xFF6E6E7A)
    val hoverRedLabel = Color(0xFF8A2A38)
    val needle = Color(0xFFE0465A)
    val needleCapStroke = Color(0xFFB0122A)
}
