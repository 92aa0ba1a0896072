/*
 * Click handler for moving one log. It builds a MOVE_LOG LibraryDialog with the log's id and full
 * file name, and passes it with the shared status, error and dialog states to
 * LogActions.requestAction. The move itself happens later, in MoveLogTask.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.log.SavedLog

internal class MoveLogAction(
    private val log: SavedLog,
    private val pendingAction: MutableState<LibraryDialog?>,
    private val statusText: MutableState<String>,
    private val errorText: MutableState<String>,
    private val dialogVisible: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        LogActions.requestAction(
            pendingAction,
            statusText,
            errorText,
            dialogVisible,
            LibraryDialog(LibraryAction.MOVE_LOG, log.id, log.fileName),
        )
    }
}
