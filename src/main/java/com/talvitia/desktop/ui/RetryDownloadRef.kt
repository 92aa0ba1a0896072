/*
 * Holds the same four values as DownloadRef and passes them to the top-level download each time it
 * is invoked.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.State
import com.talvitia.desktop.update.UpdateService
import kotlinx.coroutines.CoroutineScope

internal class RetryDownloadRef(
    private val scope: CoroutineScope,
    private val updater: UpdateService,
    private val card: UpdateHost,
    private val checked: State<Boolean>,
) : () -> Unit {
    fun download() {
        // The four-argument call resolves to the top-level function, so there is no
        // self-recursion.
        download(scope, updater, card, checked)
    }

    override fun invoke() {
        download()
    }
}
