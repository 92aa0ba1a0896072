package com.talvitia.desktop.ui

import androidx.compose.ui.graphics.Color

/** Text with explicit color. */
private class ColoredText(val text: String, val color: Color)
