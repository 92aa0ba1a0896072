/*
 * Holds three short labels as composable lambdas with a RowScope receiver, created once on this
 * singleton object and reused.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * The file to hold static lambdas that will not trigger recomposition when
 * their state values change.
 */
internal object ComposableSingletonsCardSettingsPanel {
  /**
   * A fixed arrow glyph with no localize call, so it reads the same in both languages.
   */
  val backArrowText: @Composable RowScope.() -> Unit = {
    Text("←", fontSize = 16.sp)
  }
  val setUpButtonText: @Composable RowScope.() -> Unit = {
    Text(localize(
      "Настроить ›",
      "Set up ›"
    ), fontSize = 12.sp)
  }
  /**
   * Text color is the theme's on-primary color, at 13 sp.
   */
  val resetCardButtonText: @Composable RowScope.() -> Unit = {
    Text(localize(
      "Сбросить карточку",
      "Reset the card"
    ), color = DesktopTheme.onPrimaryColor, fontSize = 13.sp)
  }
}
