/*
 * Runs the actual move of a log into a chosen folder once the target is known. It takes the
 * pending LibraryDialog and the destination LogFolder. It then calls LogActions.runWithProgress
 * with the shared UI states, using MoveLogMessage as the work that moves the file and reports the
 * result.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.log.LogFolder
import com.talvitia.desktop.log.LogLibrary
import kotlinx.coroutines.CoroutineScope

internal class MoveLogTask(
    private val library: LogLibrary,
    private val action: LibraryDialog,
    private val folder: LogFolder,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val errorText: MutableState<String>,
    private val dialogVisible: MutableState<Boolean>,
    private val pendingAction: MutableState<LibraryDialog?>,
) : (() -> Unit) {
    override fun invoke() {
        // Unlike the copy and reveal handlers, this call passes fileExport = true.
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
