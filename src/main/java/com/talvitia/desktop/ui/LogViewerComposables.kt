/*
 * Holds ready-made composable lambdas that each show one piece of localized text, passing a
 * Russian and an English string to localize and rendering the returned string in a Text. There is
 * no state, so any lambda can be reused in any slot whose type matches it.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/** Shared text content for the log viewer's buttons, tabs and field labels. */
object LogViewerComposables {
    /**
     * The RowScope receiver lets this lambda be passed straight to slots typed RowScope.() ->
     * Unit, such as a material3 Button's content.
     */
    val backToMyLogsLabel: @Composable RowScope.() -> Unit = {
        Text(text = localize("← Мои логи", "← My Logs"))
    }
    val detailsLabel: @Composable RowScope.() -> Unit = {
        Text(text = localize("Сведения", "Details"))
    }
    val retryLabel: @Composable RowScope.() -> Unit = {
        Text(text = localize("Повторить", "Retry"))
    }
    /**
     * This is the only label here that sets its own text color, DesktopTheme.borderColor, instead
     * of using the default color.
     */
    val readWarningsLabel: @Composable RowScope.() -> Unit = {
        Text(text = localize("Есть предупреждения при чтении — показать", "There are read warnings — show"), color = DesktopTheme.borderColor)
    }
    val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = localize("Закрыть", "Close"))
    }
    /**
     * This lambda and the next several have no receiver, so they fit plain composable slots such
     * as titles, tabs and field labels.
     */
    val csvWarningsTitle: @Composable () -> Unit = {
        Text(text = localize("Предупреждения CSV", "CSV warnings"))
    }
    val tableTabLabel: @Composable () -> Unit = {
        Text(text = localize("Таблица", "Table"))
    }
    val graphTabLabel: @Composable () -> Unit = {
        Text(text = localize("График", "Graph"))
    }
    val searchRowsLabel: @Composable () -> Unit = {
        Text(text = localize("Поиск по строкам", "Search rows"))
    }
    /**
     * These labels mark the From and To fields of a time range given in seconds.
     */
    val fromSecondsLabel: @Composable () -> Unit = {
        Text(text = localize("От, с", "From, s"))
    }
    val toSecondsLabel: @Composable () -> Unit = {
        Text(text = localize("До, с", "To, s"))
    }
    /**
     * From here on, the lambdas take RowScope again, so they can serve as button content.
     */
    val resetFiltersLabel: @Composable RowScope.() -> Unit = {
        Text(text = localize("Сбросить фильтры", "Reset filters"))
    }
    val onGraphLabel: @Composable RowScope.() -> Unit = {
        Text(text = localize("На графике", "On graph"))
    }
    val openGraphLabel: @Composable RowScope.() -> Unit = {
        Text(text = localize("Открыть график", "Open graph"))
    }
    val myLogsLabel: @Composable RowScope.() -> Unit = {
        Text(text = localize("Мои логи", "My Logs"))
    }
}
