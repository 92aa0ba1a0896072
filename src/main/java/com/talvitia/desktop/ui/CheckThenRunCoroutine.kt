package com.talvitia.desktop.ui

import com.talvitia.desktop.update.UpdateService
import kotlinx.coroutines.CoroutineScope

// Downloads the update and runs the host's callback once it succeeds.
internal class CheckThenRunCoroutine(private val updater: UpdateService, private val action: UpdateHost) : suspend (CoroutineScope) -> Unit {
    suspend fun launch(scope: CoroutineScope) {
        // When downloadUpdate returns false, onClick is skipped and the coroutine just ends
        // without reporting anything.
        if (updater.downloadUpdate()) action.onClick()
    }

    override suspend fun invoke(scope: CoroutineScope) {
        launch(scope)
    }
}
