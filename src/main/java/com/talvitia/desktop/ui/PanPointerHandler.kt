/*
 * Resizes the side panel from horizontal drags and consumes every change.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class PanPointerHandler(
    private val state: ViewportState,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // Dragging left widens the panel. At density 2, a -40 px drag adds 20 dp, taking 300 to
        // 320, and the width always stays within 240..420.
        detectDragGestures { change, dragAmount ->
            change.consume()
            // Drag distance is converted from pixels to dp before resizing the panel.
            state.sidePanelWidth = (state.sidePanelWidth - dragAmount.x / density).coerceIn(240f, 420f)
        }
    }
}
