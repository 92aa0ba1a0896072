/*
 * Clears the drag state through resetDrag when a key arrives while a drag is active. It holds the
 * same four drag fields that DragPointerHandler resets.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

// Cancels an active drag on a matching key event and reports the event as consumed.
private class HitCheck(
    private val dragging: MutableState<Boolean>,
    private val dragEnd: MutableState<Offset?>,
    private val selectEnd: MutableState<Offset?>,
    private val dragStart: MutableState<Offset?>,
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // All three conditions must hold. Any other key, any other event type, or a key arriving
        // while no drag is active returns false, so the event stays available to other handlers.
        if (event.key == Key.C() &&
            event.type == KeyEventType.c() &&
            dragging.value
        ) {
            resetDrag(dragging, dragEnd, selectEnd, dragStart)
            return true
        }
        return false
    }
}
