/*
 * Holds three button-content lambdas for the device panel, each showing one label that localize
 * picks from Russian and English text. The RowScope receiver matches the content slot of a
 * Material Button. Refresh and check-adapter use 12 sp, while end-session keeps Text's default
 * size.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize

/**
 * Container for @Composable lambdas extracted from DevicePanel.kt.
 */
internal object DevicePanelComposables {
    val endSessionContent: @Composable RowScope.() -> Unit = {
        Text(localize("Завершить сеанс", "End session"))
    }

    val refreshContent: @Composable RowScope.() -> Unit = {
        Text(localize("Обновить", "Refresh"), fontSize = 12.sp)
    }

    val checkAdapterContent: @Composable RowScope.() -> Unit = {
        Text(localize("Проверить адаптер", "Check adapter"), fontSize = 12.sp)
    }
}
