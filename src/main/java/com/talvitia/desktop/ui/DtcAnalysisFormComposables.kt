/*
 * Holds two fixed texts for the analysis form, each localized from Russian and English and drawn
 * at 14 sp. They take no receiver, so they fit any plain @Composable slot such as a text field's
 * label or placeholder.
 */
package com.talvitia.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Container for @Composable lambdas extracted from DtcAnalysisForm.kt.
 */
internal object DtcAnalysisFormComposables {
    val notSpecifiedContent: @Composable () -> Unit = {
        Text(localize("Не указано", "Not specified"), color = DesktopTheme.onSurfaceColor, fontSize = 14.sp)
    }

    /**
     * The example symptoms are part of the translated string. disabledColor sets this hint apart
     * from notSpecifiedContent, which uses onSurfaceColor.
     */
    val notesHintContent: @Composable () -> Unit = {
        Text(
            localize(
                "Что вы замечаете: например, неровный холостой на холодную или лампа загорелась после заправки",
                "What you notice, e.g. rough idle when cold, the light came on after refuelling",
            ),
            color = DesktopTheme.disabledColor,
            fontSize = 14.sp,
        )
    }
}
