package com.talvitia.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * The file to hold static lambdas that will not trigger recomposition when
 * their state values change.
 */
internal object ComposableSingletonsBugReportDialog {
  /**
   * Sets onSurfaceColor explicitly; the placeholder below sets no colour and takes the inherited
   * content colour.
   */
  val sendBugReportTitle: @Composable () -> Unit = {
    Text(localize(
      "Отправить баг-репорт",
      "Send bug report"
    ), color = DesktopTheme.onSurfaceColor)
  }
  val problemDescriptionPlaceholder: @Composable () -> Unit = {
    Text(localize(
      "Кратко опишите проблему…",
      "Briefly describe the problem…"
    ))
  }
}
