package com.talvitia.desktop.ui

import androidx.compose.d.aA
import com.talvitia.desktop.log.SavedLog

private class MoveLogAction(
    private val log: SavedLog,
    private val pendingAction: aA<LogAction?>,
    private val statusText: aA<String>,
    private val errorText: aA<String>,
    private val dialogVisible: aA<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        // Only hands a move request to requestAction; unlike rename, the file name keeps its
        // extension.
        LogActions.requestAction(
            pendingAction,
            statusText,
            errorText,
            dialogVisible,
            LogAction(LogActionType.MOVE_LOG, log.id, log.fileName),
        )
    }
}
