/*
 * Holds four log graph control labels as composable lambdas in an object, so each is created once
 * and reused. Each label hands a Russian and an English string to localize.
 */
package com.talvitia.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize

internal object LogGraphControlsSingletons {
    val releaseCursorLabel: @Composable () -> Unit = {
        Text(localize("Снять курсор", "Release cursor"))
    }

    val pointInTableLabel: @Composable () -> Unit = {
        Text(localize("Точка в таблице", "Point in table"))
    }

    val visibleRangeInTableLabel: @Composable () -> Unit = {
        Text(localize("Видимый интервал в таблице", "Visible range in table"))
    }

    val settingsAndControlsLabel: @Composable () -> Unit = {
        Text(localize("Настройки и управление", "Settings and controls"))
    }
}
