/*
 * Holds Compose content lambdas for a notification's buttons and title. Each one renders a single
 * Text whose string comes from localize, given a Russian and an English version. The button
 * lambdas take RowScope as receiver, so they fit a row-based content slot, while the title lambda
 * takes no receiver. None of them holds state, so they can be invoked in any order.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

// Button labels and the title text used by the connection notification.
internal object ConnectionNotificationComposables {

    /**
     * Uses the default text color, unlike the colored variants further down.
     */
    val `cancelButton`: @Composable RowScope.() -> Unit = {
        Text(text = localize("Отмена", "Cancel"))
    }

    val `retryButton`: @Composable RowScope.() -> Unit = {
        Text(text = localize("Повторить", "Retry"))
    }

    val `disconnectButton`: @Composable RowScope.() -> Unit = {
        Text(text = localize("Отключиться", "Disconnect"))
    }

    val `closeButton`: @Composable RowScope.() -> Unit = {
        Text(text = localize("Закрыть", "Close"))
    }

    val `openLogButton`: @Composable RowScope.() -> Unit = {
        Text(text = localize("Открыть журнал", "Open log"))
    }

    /**
     * Tinted with the theme's success color, which sets it apart from the plain action labels.
     */
    val `reconnectButton`: @Composable RowScope.() -> Unit = {
        Text(text = localize("Переподключиться", "Reconnect"), color = DesktopTheme.successColor)
    }

    /**
     * Uses the theme's onError color, unlike the plain Disconnect label above.
     */
    val `disconnectWarningButton`: @Composable RowScope.() -> Unit = {
        Text(text = localize("Отключиться", "Disconnect"), color = DesktopTheme.onErrorColor)
    }

    val `openLogWarningButton`: @Composable RowScope.() -> Unit = {
        Text(text = localize("Открыть журнал", "Open log"), color = DesktopTheme.onErrorColor)
    }

    val `disconnectWarningButtonAlt`: @Composable RowScope.() -> Unit = {
        Text(text = localize("Отключиться", "Disconnect"), color = DesktopTheme.onErrorColor)
    }

    /**
     * Has no RowScope receiver, so it can be placed outside a row. It uses the theme's onSurface
     * color.
     */
    val `connectionLostText`: @Composable () -> Unit = {
        Text(text = localize("Соединение разорвано", "Connection lost"), color = DesktopTheme.onSurfaceColor)
    }
}
