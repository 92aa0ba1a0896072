package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * The file to hold static lambdas that will not trigger recomposition when
 * their state values change.
 */
internal object ComposableSingletonsAccountHeader {
  /**
   * RowScope receiver fits a Button content slot; the text is drawn in onErrorColor, not the
   * default content colour.
   */
  val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(
      localize(
        "Закрыть",
        "Close"
      ),
      color = DesktopTheme.onErrorColor
    )
  }
  /**
   * Plain () -> Unit fits a label slot; localize takes the Russian text first, then English.
   */
  val emailLabel: @Composable () -> Unit = {
    Text(localize("Почта", "E-mail"))
  }
  val emailCodeLabel: @Composable () -> Unit = {
    Text(localize(
      "Код из письма",
      "Code from the e-mail"
    ))
  }
}
