/*
 * Click handler for deleting one log. It builds a DELETE_LOG LibraryDialog holding the log's id
 * and full file name, and passes it with the shared status, error and dialog states to
 * LogActions.requestAction. Nothing is deleted here.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.log.SavedLog

internal class DeleteLogAction(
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
            LibraryDialog(LibraryAction.DELETE_LOG, log.id, log.fileName),
        )
    }
}
