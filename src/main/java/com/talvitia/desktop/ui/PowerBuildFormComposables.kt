/*
 * Prebuilt composable lambdas for the power build form: a heading with a fixed checklist of run
 * conditions, and a dimmed placeholder label shown before anything is chosen.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

object PowerBuildFormComposables {
    /**
     * Runs with a ColumnScope receiver, so the heading and the four checklist lines stack in the
     * caller's column; each line is the localized item prefixed by a check mark and two spaces.
     */
    val checklistContent: @Composable ColumnScope.() -> Unit = {
        PowerHeading(localize("Перед отправкой", "Before sending"))
        listOf(localize("Замер на 4-й или 5-й передаче", "Run in 4th or 5th gear"), localize("Разгон с 1000–2000 об/мин до отсечки", "Acceleration from 1000–2000 rpm to the limiter"), localize("Ровный участок дороги", "Flat stretch of road"), localize("Данные автомобиля заполнены верно", "Vehicle data filled in correctly")).forEach { Text(text = "✓  $it", color = DesktopTheme.onSurfaceColor, fontSize = 13.sp) }
    }
    val selectLabelContent: @Composable () -> Unit = {
        Text(text = localize("Выберите", "Select"), color = DesktopTheme.disabledColor, fontSize = 14.sp)
    }
}
