package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Button contents of the simulation panel: reset and settings glyphs.
internal object SimulationPanelLambdas {
    /**
     * Object vals, so every caller shares one lambda instance; the RowScope receiver matches
     * Button content.
     */
    val resetButtonLambda: @Composable RowScope.() -> Unit = {
        Text("\u21ba")
    }

    val settingsButtonLambda: @Composable RowScope.() -> Unit = {
        Text("\u2699")
    }
}
