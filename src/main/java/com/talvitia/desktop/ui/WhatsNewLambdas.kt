/*
 * Holds a composable title that passes a Russian and an English string, each ending in the build
 * version, to localize and draws the result in the theme's on-surface color.
 */
package com.talvitia.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

internal object WhatsNewLambdas {
    // Title of the update dialog, localized, with the current application version.
    val whatsNewLambda: @Composable () -> Unit = {
        Text(
            text = localize("Что нового в версии " + BuildInfo.appVersion, "What's new in version " + BuildInfo.appVersion),
            color = DesktopTheme.onSurfaceColor
        )
    }
}
