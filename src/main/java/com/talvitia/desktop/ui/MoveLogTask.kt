package com.talvitia.desktop.ui

import androidx.compose.d.aA
import com.talvitia.desktop.log.LogFolder
import com.talvitia.desktop.log.LogLibrary
import kotlinx.coroutines.CoroutineScope

/**
 * Unlike MoveLogAction, this performs the move for an already chosen folder.
 */
private class MoveLogTask(
    private val library: LogLibrary,
    private val action: LogAction,
    private val folder: LogFolder,
    private val scope: CoroutineScope,
    private val busy: aA<Boolean>,
    private val statusText: aA<String>,
    private val errorText: aA<String>,
    private val dialogVisible: aA<Boolean>,
    private val pendingAction: aA<LogAction?>,
) : (() -> Unit) {
    override fun invoke() {
        // The only runner here that sets fileExport = true; MoveLogMessage does the move.
        LogActions.runWithProgress(
            scope = scope,
            busy = busy,
            statusText = statusText,
            errorText = errorText,
            dialogVisible = dialogVisible,
            pendingAction = pendingAction,
            fileExport = true,
            run = MoveLogMessage(library, action, folder),
        )
    }
}
