/*
 * Holds the empty-result message of the log parameter list as one reusable composable lambda.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.theme.DesktopTheme
import com.talvitia.desktop.locale.localize

internal object LogParameterPickerSingletons {
    /**
     * The LazyItemScope receiver lets this lambda be passed directly as the content of a single
     * lazy list item.
     */
    val noParametersFound: @Composable LazyItemScope.() -> Unit = {
        Text(
            localize("Параметры не найдены", "No parameters found"),
            color = DesktopTheme.onBackgroundColor
        )
    }
}
