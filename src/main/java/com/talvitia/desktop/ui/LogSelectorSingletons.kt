/*
 * Holds two reusable composable labels for picking a log, each built by localize from a Russian
 * and an English string.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize

internal object LogSelectorSingletons {
    /**
     * The RowScope receiver lets this lambda fill row-scoped content slots, such as a button's
     * content.
     */
    val chooseLogLabel: @Composable RowScope.() -> Unit = {
        Text(localize("Выбрать лог ▾", "Choose log ▾"))
    }

    val nameOrVinPlaceholder: @Composable () -> Unit = {
        Text(localize("Название или VIN", "Name or VIN"))
    }
}
