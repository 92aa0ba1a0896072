/*
 * Turns horizontal drags into a zoom level for one index, kept in a shared map. Vertical movement
 * is ignored, and an index with no entry starts from the given zoom.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class ZoomAction(
    private val zoomMap: SnapshotStateMap<Int, Float>,
    private val index: Int,
    private val zoom: Float
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures { change, delta ->
            change.consume()
            val current = zoomMap[index] ?: zoom
            // The horizontal drag amount, converted from pixels to dp.
            val step = delta.x / density
            // Clamped to 80..500, so 490 plus a 20 dp drag stores 500.
            zoomMap[index] = (current + step).coerceIn(80f, 500f)
        }
    }
}
