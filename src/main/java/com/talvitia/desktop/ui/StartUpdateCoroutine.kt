/*
 * Adapts the update check to a suspending lambda that takes a scope, and invoking it suspends
 * until checkForUpdate returns.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.update.UpdateService
import kotlinx.coroutines.CoroutineScope

internal class StartUpdateCoroutine(private val updater: UpdateService) : suspend (CoroutineScope) -> Unit {
    suspend fun launch(scope: CoroutineScope) {
        updater.checkForUpdate()
    }

    override suspend fun invoke(scope: CoroutineScope) {
        launch(scope)
    }
}
