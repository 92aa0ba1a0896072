package com.talvitia.desktop.ui

import androidx.compose.runtime.DisposableEffectResult

// При dispose сбрасывает текущий коллбэк, если это тот же самый коллбэк.
class ClearCurrentOnDispose(private val callback: () -> Unit) : DisposableEffectResult {
    override fun dispose() {
        // This is an identity check, so a different callback registered since then stays in place.
        if (ClickThrottle.callback === this.callback) {
            ClickThrottle.callback = null
        }
    }
}
