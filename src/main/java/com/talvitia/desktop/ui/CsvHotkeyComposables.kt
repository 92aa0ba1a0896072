package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.theme.DesktopTheme

/**
 * The glyph is fixed rather than passed through localize, unlike the connection notification
 * labels.
 */
internal object CsvHotkeyComposables {

    // Small "✕" label for the remove button of a hotkey entry.
    val `closeIcon`: @Composable RowScope.() -> Unit = {
        Text(
            text = "✕",
            color = DesktopTheme.onErrorColor,
            fontSize = 14.sp
        )
    }
}
