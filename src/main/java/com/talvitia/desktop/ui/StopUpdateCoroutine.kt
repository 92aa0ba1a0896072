/*
 * Adapts download cancellation to a suspending lambda that takes a scope, and invoking it suspends
 * until cancelDownload returns.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.update.UpdateService
import kotlinx.coroutines.CoroutineScope

internal class StopUpdateCoroutine(private val updater: UpdateService) : suspend (CoroutineScope) -> Unit {
    suspend fun launch(scope: CoroutineScope) {
        updater.cancelDownload()
    }

    override suspend fun invoke(scope: CoroutineScope) {
        launch(scope)
    }
}
