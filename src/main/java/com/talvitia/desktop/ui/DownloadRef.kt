/*
 * Captures a scope, an updater, a host and a checked flag, so a no-argument callback can run the
 * top-level download with all four.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.State
import com.talvitia.desktop.update.UpdateService
import kotlinx.coroutines.CoroutineScope

internal class DownloadRef(
    private val scope: CoroutineScope,
    private val updater: UpdateService,
    private val card: UpdateHost,
    private val checked: State<Boolean>,
) : () -> Unit {
    fun download() {
        // The four arguments make this call resolve to the top-level download, not to this member.
        download(scope, updater, card, checked)
    }

    override fun invoke() {
        download()
    }
}
