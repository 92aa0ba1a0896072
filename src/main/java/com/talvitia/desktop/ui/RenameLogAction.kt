/*
 * Click handler for renaming one log. It passes LogActions.requestAction a RENAME_LOG
 * LibraryDialog carrying the log's id and its name without the extension, along with the shared
 * status, error and dialog states.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.log.SavedLog

internal class RenameLogAction(
    private val log: SavedLog,
    private val pendingAction: MutableState<LibraryDialog?>,
    private val statusText: MutableState<String>,
    private val errorText: MutableState<String>,
    private val dialogVisible: MutableState<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        // The ".csv" suffix is stripped, so "trip.csv" is offered as "trip". A name without that
        // suffix passes through unchanged.
        LogActions.requestAction(
            pendingAction,
            statusText,
            errorText,
            dialogVisible,
            LibraryDialog(LibraryAction.RENAME_LOG, log.id, log.fileName.removeSuffix(".csv")),
        )
    }
}
