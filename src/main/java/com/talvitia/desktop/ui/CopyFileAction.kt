/*
 * Click handler that copies one saved log's file to the clipboard. It hands the screen's busy,
 * status, error, dialog and pending-action states to LogActions.runWithProgress, along with a
 * CopyFileMessage that does the copy and supplies the success text.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.SavedLog
import kotlinx.coroutines.CoroutineScope

internal class CopyFileAction(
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
        // A new CopyFileMessage is built on every click. The path lookup and clipboard copy happen
        // inside it, not in this handler.
        LogActions.runWithProgress(
            scope = scope,
            busy = busy,
            statusText = statusText,
            errorText = errorText,
            dialogVisible = dialogVisible,
            pendingAction = pendingAction,
            run = CopyFileMessage(library, log),
        )
    }
}
