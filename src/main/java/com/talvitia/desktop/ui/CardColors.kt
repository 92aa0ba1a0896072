package com.talvitia.desktop.ui

import androidx.compose.ui.graphics.Color

/** Colors for a single card: border, background, and header fill. */
data class CardColors(
    val border: Color,
    val background: Color,
    val header: Color,
)
