/*
 * Holds the reset-preview button label as a single lambda built with composableLambdaInstance and
 * written directly against the Composer instead of the @Composable function type. It takes a
 * receiver of type am, the Composer and a changed bitmask, and it either emits the localized Text
 * or skips its group.
 */
package com.talvitia.desktop.ui

import androidx.compose.b.f.am
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.talvitia.desktop.locale.localize

/**
 * Compose lambda singleton used by the graph background settings:
 * the label of the reset preview button.
 */
object GraphSettingsComposables {

    val resetPreviewButton: Function3<am, Composer, Int, Unit> = composableLambdaInstance(1179317583, false) { rowScope: am, composer: Composer, changed: Int ->
        if (composer.shouldExecute(changed and 0x11 != 16, changed and 1)) {
            // Trace events wrap the Text call only while a trace is in progress.
            if (isTraceInProgress()) {
                traceEventStart(1179317583, changed, -1, "com.talvitia.desktop.ui.ComposableSingletons\$GraphBackgroundSettingsKt.lambda\$1179317583.<anonymous> (GraphBackgroundSettings.kt:64)")
            }

            Text(localize("Сбросить предпросмотр", "Reset preview"), null, 0L, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262142)

            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    } as Function3<am, Composer, Int, Unit>
}
