package com.talvitia.desktop.ui

object ClickThrottle {
    @Volatile var callback: ((() -> Unit))? = null
    private var lastClickTime = 0L

    /** Returns true when the key event was consumed; runs [callback] on key-down if enough time has passed. */
    fun handleEvent(event: Any): Boolean {
        // With no callback set, no event is consumed.
        val cb = callback ?: return false

        if (!(androidx.compose.e.j.b.b.a(androidx.compose.e.j.b.e.b(event), androidx.compose.e.j.b.b.a.y()) &&
            !androidx.compose.e.j.b.e.f(event) &&
            !androidx.compose.e.j.b.e.e(event) &&
            !androidx.compose.e.j.b.e.g(event) &&
            !androidx.compose.e.j.b.e.h(event))) {
            // Events that fail the check above are left for other handlers.
            return false
        }

        if (androidx.compose.e.j.b.d.a(androidx.compose.e.j.b.e.d(event), androidx.compose.e.j.b.d.a.c())) {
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
}
