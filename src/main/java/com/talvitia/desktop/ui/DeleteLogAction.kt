package com.talvitia.desktop.ui

import androidx.compose.d.aA
import com.talvitia.desktop.log.SavedLog

private class DeleteLogAction(
    private val log: SavedLog,
    private val pendingAction: aA<LogAction?>,
    private val statusText: aA<String>,
    private val errorText: aA<String>,
    private val dialogVisible: aA<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        // Hands a delete request to requestAction rather than deleting; the full file name travels
        // with it.
        LogActions.requestAction(
            pendingAction,
            statusText,
            errorText,
            dialogVisible,
            LogAction(LogActionType.DELETE_LOG, log.id, log.fileName),
        )
    }
}
