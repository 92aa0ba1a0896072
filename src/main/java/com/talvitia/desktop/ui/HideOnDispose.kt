/*
 * Disposable effect result that, when disposed, tells the diagnostic controller that power is now
 * disabled.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.DisposableEffectResult
import com.talvitia.desktop.session.DiagnosticController

class HideOnDispose(private val diagnostic: DiagnosticController) : DisposableEffectResult {
    override fun dispose() {
        diagnostic.onPowerChanged(enabled = false)
    }
}
