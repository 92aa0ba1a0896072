/*
 * Binds settings, notes and a visibility state into a no-argument callback for the top-level
 * close.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.settings.SettingsStore
import com.talvitia.desktop.update.UpdateNotes

internal class CloseWhatsNewRef(
    private val settings: SettingsStore,
    private val store: UpdateNotes,
    private val visible: MutableState<Boolean>,
) : () -> Unit {
    fun close() {
        // The three arguments pick the top-level close rather than this member, so the call never
        // recurses.
        close(settings, store, visible)
    }

    override fun invoke() {
        close()
    }
}
