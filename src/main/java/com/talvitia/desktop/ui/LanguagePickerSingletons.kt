/*
 * Holds one composable title for the language picker as a lambda in an object, so the same
 * instance is created once and reused by every caller. It stacks a Russian line over an English
 * line in a column, 4 dp apart.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.theme.DesktopTheme

internal object LanguagePickerSingletons {
    // Shows the label in both languages at once, so it is not localized
    val interfaceLanguageTitle: @Composable () -> Unit = {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // The Russian line is larger, semibold and drawn in the surface text color, so it
            // reads as the heading and the English line as its subtitle.
            Text(
                "Язык интерфейса",
                color = DesktopTheme.onSurfaceColor,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "Interface language",
                color = DesktopTheme.onBackgroundColor,
                fontSize = 14.sp
            )
        }
    }
}
