/*
 * Binds a manifest and a version state into a no-argument callback that forwards both to the
 * top-level close.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.update.ReleaseManifest

internal class CloseNoticeRef(private val manifest: ReleaseManifest, private val version: MutableState<String>) : () -> Unit {
    fun close() {
        close(manifest, version)
    }

    override fun invoke() {
        close()
    }
}
