package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.talvitia.desktop.locale.localize

/**
 * The file to hold static lambdas that will not trigger recomposition when
 * their state values change.
 */
internal object ComposableSingletonsCombinedLogGraph {
  val closeButtonText: @Composable RowScope.() -> Unit = {
    Text(
      localize(
        "Закрыть",
        "Close"
      )
    )
  }
  val graphTitle: @Composable () -> Unit = {
    Text(localize(
      "График",
      "Graph"
    ))
  }
  /**
   * The trailing с and s give the unit, seconds, so both strings must keep it after the comma.
   */
  val lineBreakPauseLabel: @Composable () -> Unit = {
    Text(localize(
      "Разрыв линии при паузе больше, с",
      "Break the line on a pause longer than, s"
    ))
  }
}
