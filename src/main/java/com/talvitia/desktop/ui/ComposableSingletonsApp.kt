/*
 * Keeps two simulation-mode notices as composable lambdas on a singleton object, built once and
 * reused. Each passes a Russian and an English string to localize.
 */
package com.talvitia.desktop.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * The file to hold static lambdas that will not trigger recomposition when
 * their state values change.
 */
internal object ComposableSingletonsApp {
  /**
   * Shown in the surface text color.
   */
  val simulationLogNotice: @Composable () -> Unit = {
    Text(
      localize(
        "Лог снят в режиме имитации",
        "This log was recorded in simulation mode"
      ),
      color = DesktopTheme.onSurfaceColor
    )
  }
  /**
   * Error color with a 20 sp line height over 14 sp text, spacing the wrapped lines of this long
   * message.
   */
  val simulationSendNotice: @Composable () -> Unit = {
    Text(localize(
      "Замеры в режиме имитации нельзя отправить оператору: построить график можно только по логу, снятому на автомобиле.",
      "Simulation runs cannot be sent to the operator: a graph can only be built from a log recorded on a vehicle."
    ),
      color = DesktopTheme.onErrorColor, fontSize =
      14.sp,
      lineHeight =
      20.sp)
  }
}
