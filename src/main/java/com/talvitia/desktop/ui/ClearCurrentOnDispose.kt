package com.talvitia.desktop.ui

import androidx.compose.d.K
import kotlin.jvm.functions.Function0

// При dispose сбрасывает текущий коллбэк, если это тот же самый коллбэк.
class ClearCurrentOnDispose(private val callback: Function0<Unit>) : K {
    override fun a() {
        // This is an identity check, so a different callback registered since then stays in place.
        if (ClickThrottle.callback === this.callback) {
            ClickThrottle.callback = null
        }
    }
}
