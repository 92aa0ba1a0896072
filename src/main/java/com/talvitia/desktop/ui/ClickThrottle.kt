package com.talvitia.desktop.ui

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** The window's key hook: the CSV-recording hotkey, a plain Space press. */
object ClickThrottle {
    @Volatile var callback: ((() -> Unit))? = null
    private var lastClickTime = 0L

    /** Returns true when the key event was consumed; runs [callback] on key-down if enough time has passed. */
    fun handleEvent(event: KeyEvent): Boolean {
        // With no callback set, no event is consumed.
        val cb = callback ?: return false

        if (!(event.key == Key.Spacebar &&
            !event.isCtrlPressed &&
            !event.isAltPressed &&
            !event.isShiftPressed &&
            !event.isMetaPressed)) {
            // Events that fail the check above are left for other handlers.
            return false
        }

        if (event.type == KeyEventType.KeyDown) {
            val now = System.currentTimeMillis()
            if (hasElapsed(lastClickTime, now)) {
                lastClickTime = now
                cb()
            }
        }

        // A matching event is consumed even when it is not key-down or falls inside the throttle
        // interval.
        return true
    }

    /** A held key repeats key-downs; only one toggle per half second gets through. */
    private fun hasElapsed(last: Long, now: Long): Boolean = now - last >= 500L
}
