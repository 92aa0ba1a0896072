/*
 * Handles drag gestures on the plot according to the current tool: pan shifts the x window and the
 * y range, cursor moves the anchor, and select applies a placeLabels result when the drag is
 * released. A drag counts only if its start point lies inside the plot area, and that decision is
 * kept in dragging, which gates every later callback. onDragStart stores the start points and a
 * snapshot of the view in the shared MutableStates, and onDragMove keeps selectEnd current. Both
 * release and cancel call resetDrag, so each new gesture starts from cleared state.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.log.GraphArea
import com.talvitia.desktop.log.GraphYRange
import com.talvitia.desktop.log.layoutPlot
import com.talvitia.desktop.log.placeLabels

private class DragPointerHandler(
    private val state: ViewportState,
    private val dragStart: MutableState<Offset?>,
    private val dragging: MutableState<Boolean>,
    private val dragEnd: MutableState<Offset?>,
    private val selectEnd: MutableState<Offset?>,
    private val zoomStart: MutableState<Double>,
    private val panStart: MutableState<Double>,
    private val offset: MutableState<GraphYRange>,
    private val zoomBase: State<Double>,
    private val panBase: State<Double>,
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { onDragStart(state, dragStart, this, dragging, dragEnd, selectEnd, zoomStart, panStart, offset, it) },
            onDragEnd = { onDragCheck(state, this, dragging, dragEnd, selectEnd, zoomStart, panStart, offset, dragStart) },
            onDragCancel = { onDragFinish(dragging, dragEnd, selectEnd, dragStart) },
            onDrag = { change, dragAmount -> onDragMove(state, dragging, this, selectEnd, zoomBase, panBase, change, dragAmount) },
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

    private fun onDragStart(
        state: ViewportState,
        dragStart: MutableState<Offset?>,
        scope: PointerInputScope,
        dragging: MutableState<Boolean>,
        dragEnd: MutableState<Offset?>,
        selectEnd: MutableState<Offset?>,
        zoomStart: MutableState<Double>,
        panStart: MutableState<Double>,
        offset: MutableState<GraphYRange>,
        it: Offset,
    ) {
        // A recorded press position takes precedence over the position reported by the drag start.
        val position = dragStart.value ?: it
        val area = scope.readBounds()
        // The ranges include their edges, so a drag that starts in a margin leaves dragging false,
        // and the moves and the release that follow only reset state.
        dragging.value = position.x in area.left..(area.left + area.width) &&
            position.y in area.top..(area.top + area.height)
        if (dragging.value) {
            // dragEnd holds the effective start, which may be an earlier recorded press, while
            // selectEnd holds the reported start and is then overwritten on every move. For
            // example, with a press recorded at (10,10) and a drag starting at (14,10), dragEnd is
            // (10,10) and selectEnd is (14,10).
            dragEnd.value = position
            selectEnd.value = it
            // The window and the y range are copied here, so onDragCheck maps the selection
            // rectangle against the view as it was when the drag began.
            zoomStart.value = state.viewStart
            panStart.value = state.viewEnd
            offset.value = state.yRange
        }
    }

    private fun onDragCheck(
        state: ViewportState,
        scope: PointerInputScope,
        dragging: MutableState<Boolean>,
        dragEnd: MutableState<Offset?>,
        selectEnd: MutableState<Offset?>,
        zoomStart: MutableState<Double>,
        panStart: MutableState<Double>,
        offset: MutableState<GraphYRange>,
        dragStart: MutableState<Offset?>,
    ) {
        // Only the select tool acts on release, because pan and cursor have already applied their
        // effect during the moves.
        if (dragging.value && state.tool == CanvasTool.SELECT) {
            val start = dragEnd.value
            val end = selectEnd.value
            if (start != null && end != null) {
                val area = scope.readBounds()
                // The pixel corners, the stored window and y range, and a 5 dp value in pixels go
                // to placeLabels; a null result leaves the viewport as it is.
                placeLabels(
                    area,
                    start.x,
                    start.y,
                    end.x,
                    end.y,
                    zoomStart.value,
                    panStart.value,
                    offset.value,
                    with(scope) { 5.dp.toPx() },
                )?.let { state.applyUpdate(it) }
            }
        }
        // This runs on every release, including drags that began outside the plot or used another
        // tool, so stale corners never carry over into the next gesture.
        resetDrag(dragging, dragEnd, selectEnd, dragStart)
    }

    private fun onDragFinish(
        dragging: MutableState<Boolean>,
        dragEnd: MutableState<Offset?>,
        selectEnd: MutableState<Offset?>,
        dragStart: MutableState<Offset?>,
    ) {
        resetDrag(dragging, dragEnd, selectEnd, dragStart)
    }

    private fun onDragMove(
        state: ViewportState,
        dragging: MutableState<Boolean>,
        scope: PointerInputScope,
        selectEnd: MutableState<Offset?>,
        zoomBase: State<Double>,
        panBase: State<Double>,
        change: PointerInputChange,
        dragAmount: Offset,
    ) {
        if (dragging.value) {
            // Changes are consumed only while a drag is active, so moves from a drag that started
            // outside the plot are left unconsumed.
            change.consume()
            val area = scope.readBounds()
            selectEnd.value = change.position
            when (state.tool) {
                CanvasTool.PAN -> {
                    // The pixel movement becomes an x delta in proportion to the visible span.
                    // Dragging right by 50 px on a 500 px wide area over a 0..10 window gives dt =
                    // -1, which moves the window to -1..9, so the content follows the pointer.
                    val dt = -dragAmount.x / area.width * (state.viewEnd - state.viewStart)
                    state.resizeRange(state.viewStart + dt, state.viewEnd + dt)
                    // A vertical drag shifts the y range by the same fraction of its span; 30 px
                    // on a 300 px tall area shifts it by a tenth of the span.
                    state.setOffset(state.yRange.shift(dragAmount.y / area.height * state.yRange.span))
                }
                // The cursor maps x through zoomBase and panBase as they are now, not through the
                // snapshot taken at drag start.
                CanvasTool.CURSOR -> state.setAnchor(
                    findIndexAt(
                        state,
                        zoomBase,
                        panBase,
                        area.pixelXToValue(change.position.x, zoomBase.value, panBase.value),
                    ),
                )
                // With select, the move only updates selectEnd, and the rectangle is applied in
                // onDragCheck.
                CanvasTool.SELECT -> {}
            }
        }
    }
}
