/*
 * Holds one builder entry's display texts, color and group string; subtitle may be null.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.graphics.Color

data class BuilderItem(
    val key: String,
    val title: String,
    val subtitle: String?,
    val group: String,
    val color: Color,
)
