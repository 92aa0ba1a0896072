/*
 * Holds text lambdas for the diagnostic snapshots panel, each showing one label that localize
 * picks from Russian and English text. The receivers match their slots: RowScope for button
 * content, none for the frame label, and LazyItemScope for items in a lazy list.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Container for @Composable lambdas extracted from DiagnosticSnapshotsPanel.kt.
 */
internal object DiagnosticSnapshotsComposables {
    val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(localize("Отменить", "Cancel"), color = DesktopTheme.borderColor)
    }

    val frameLabelContent: @Composable () -> Unit = {
        Text(localize("Кадр", "Frame"))
    }

    /**
     * This lambda and noResultsContent fill a lazy list while it has nothing to show. Both use
     * onErrorColor as a muted text colour.
     */
    val noSnapshotContent: @Composable LazyItemScope.() -> Unit = {
        Text(localize("Снимок ещё не получен", "No snapshot received yet"), color = DesktopTheme.onErrorColor)
    }

    val noResultsContent: @Composable LazyItemScope.() -> Unit = {
        Text(localize("Результаты ещё не получены", "No results received yet"), color = DesktopTheme.onErrorColor)
    }
}
