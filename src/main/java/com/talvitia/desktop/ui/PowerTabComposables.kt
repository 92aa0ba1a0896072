/*
 * Composable lambdas for the power tab: a connection notice above a pair of gauges, and a heading
 * over the quick-run steps.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

object PowerTabComposables {
    /**
     * Both readings are passed as null, in line with the notice above that the gauges come alive
     * only after connecting; the pair is drawn at 260 dp.
     */
    val gaugesContent: @Composable ColumnScope.() -> Unit = {
        Text(text = localize("Приборы оживут после подключения", "The gauges come alive after connecting"), color = DesktopTheme.onErrorColor, fontSize = 13.sp)
        gaugePair(
            rpm = null,
            speed = null,
            gaugeSize = 260.dp
        )
    }
    val howToContent: @Composable ColumnScope.() -> Unit = {
        PowerHeading(localize("КАК СДЕЛАТЬ ЗАМЕР", "HOW TO MAKE A RUN"))
        PowerSteps(quickRunSteps(), true)
    }
}
