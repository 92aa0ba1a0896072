/*
 * Static composable slot contents for the settings tab: an icon, a language label, an "automatic"
 * option, a graph-settings description and labels for CSV, report, log and bug-report actions.
 * Each text except the language label goes through localize with a Russian and an English variant.
 * The lambdas hold no state of their own.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

object SettingsTabComposables {
    /**
     * Passes null as the content description and pads the icon by 16 dp on every side.
     */
    val iconContent: @Composable () -> Unit = {
        Icon(imageVector = AppIcons.tokensIcon, null, modifier = Modifier.padding(16.dp))
    }
    /**
     * Reads LanguageManager.language while composing and appends a ▾ glyph to its display name.
     */
    val selectedItemContent: @Composable RowScope.() -> Unit = {
        Text(text = LanguageManager.language.displayName + " ▾")
    }
    val automaticContent: @Composable () -> Unit = {
        Text(text = localize("Автоматически", "Automatic"))
    }
    /**
     * Description text is tinted with the theme's onErrorColor at 12 sp, matching the connection
     * notice on the power tab.
     */
    val descriptionContent: @Composable ColumnScope.() -> Unit = {
        Text(text = localize("Подписи, видимость панели значений, режим управления и порог разрыва линии. Менять их можно в самом графике.", "Labels, value panel visibility, control mode and line gap threshold. You can change them in the graph itself."), color = DesktopTheme.onErrorColor, fontSize = 12.sp)
    }
    /**
     * This lambda and the others after it use a RowScope receiver, so each fits a slot whose
     * content is laid out in a row.
     */
    val openCsvContent: @Composable RowScope.() -> Unit = {
        Text(text = localize("Открыть CSV", "Open CSV"))
    }
    val dtcReportsContent: @Composable RowScope.() -> Unit = {
        Text(text = localize("DTC-отчёты", "DTC reports"))
    }
    val technicalLogsContent: @Composable RowScope.() -> Unit = {
        Text(text = localize("Технические журналы", "Technical logs"))
    }
    val sendBugReportContent: @Composable RowScope.() -> Unit = {
        Text(text = localize("Отправить баг-репорт", "Send bug report"))
    }
    val openCurrentLogContent: @Composable RowScope.() -> Unit = {
        Text(text = localize("Открыть текущий журнал", "Open current log"))
    }
}
