/*
 * Click handler that reveals one saved log in the system file manager. It runs a
 * ShowInExplorerMessage through LogActions.runWithProgress, which is given the screen's busy,
 * status, error, dialog and pending-action states.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.SavedLog
import kotlinx.coroutines.CoroutineScope

internal class ShowInExplorerAction(
    private val library: LogLibrary,
    private val log: SavedLog,
    private val scope: CoroutineScope,
    private val busy: MutableState<Boolean>,
    private val statusText: MutableState<String>,
    private val errorText: MutableState<String>,
    private val dialogVisible: MutableState<Boolean>,
    private val pendingAction: MutableState<LibraryDialog?>,
) : (() -> Unit) {
    override fun invoke() {
        // The file path is resolved inside ShowInExplorerMessage each time this handler runs.
        LogActions.runWithProgress(
            scope = scope,
            busy = busy,
            statusText = statusText,
            errorText = errorText,
            dialogVisible = dialogVisible,
            pendingAction = pendingAction,
            run = ShowInExplorerMessage(library, log),
        )
    }
}
