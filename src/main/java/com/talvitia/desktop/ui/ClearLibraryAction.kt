/*
 * Suspending action that asks the log library to refresh itself.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.LogLibrary
import kotlinx.coroutines.CoroutineScope

internal class ClearLibraryAction(private val library: LogLibrary) {
    suspend fun run(scope: CoroutineScope) {
        library.refresh()
    }
}
