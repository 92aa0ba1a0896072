package com.talvitia.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import kotlin.jvm.functions.Function0

// При dispose сбрасывает текущий коллбэк, если это тот же самый коллбэк.
class ClearCurrentOnDispose(private val callback: Function0<Unit>) : DisposableEffectResult {
    override fun dispose() {
        // This is an identity check, so a different callback registered since then stays in place.
        if (ClickThrottle.callback === this.callback) {
            ClickThrottle.callback = null
        }
    }
}
