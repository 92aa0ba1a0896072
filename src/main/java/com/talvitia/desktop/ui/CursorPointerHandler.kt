/*
 * Turns taps on the plot into cursor actions. A double tap clears the selection whatever the tool
 * is. A single tap with the cursor tool sets the anchor to the index that findIndexAt returns for
 * the tapped x value. The plot area is worked out again from the current input size on every tap,
 * so taps made after a resize use the current margins and size.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.log.GraphArea
import com.talvitia.desktop.log.layoutPlot

private class CursorPointerHandler(
    private val state: ViewportState,
    private val dragStart: State<Double>,
    private val dragEnd: State<Double>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(
            onDoubleTap = { deselect(state, it) },
            onTap = { handleCursor(state, this, dragStart, dragEnd, it) },
        )
    }

    // Plot area inside the pointer input bounds, with the fixed margins in pixels.
    private fun PointerInputScope.readBounds(): GraphArea =
        layoutPlot(
            size.width.toFloat(),
            size.height.toFloat(),
            52.dp.toPx(),
            16.dp.toPx(),
            18.dp.toPx(),
            36.dp.toPx(),
        )

    private fun deselect(state: ViewportState, it: Offset) {
        state.clearSelection()
    }

    private fun handleCursor(
        state: ViewportState,
        scope: PointerInputScope,
        dragStart: State<Double>,
        dragEnd: State<Double>,
        it: Offset,
    ) {
        val area = scope.readBounds()
        if (state.tool == CanvasTool.CURSOR) {
            // Both checks include their edges, so a tap exactly on the plot border still counts,
            // while taps in the margins change nothing.
            if (it.x in area.left..(area.left + area.width)) {
                if (it.y in area.top..(area.top + area.height)) {
                    // The x pixel is turned into a value over the window dragStart..dragEnd, read
                    // at tap time, and findIndexAt picks the index from that value.
                    state.setAnchor(
                        findIndexAt(state, dragStart, dragEnd, area.pixelXToValue(it.x, dragStart.value, dragEnd.value)),
                    )
                }
            }
        }
    }
}
