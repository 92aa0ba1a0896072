package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize

/**
 * The file to hold static lambdas that will not trigger recomposition when
 * their state values change.
 */
internal object ComposableSingletonsConnectionDiagnosticsPanel {
  /**
   * RowScope receiver fits a Button content slot; no colour or size is set.
   */
  val normalModeButtonText: @Composable RowScope.() -> Unit = {
    Text(
      localize(
        "Обычный режим",
        "Normal mode"
      )
    )
  }
}
