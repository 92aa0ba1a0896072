package com.talvitia.desktop.ui

import androidx.compose.d.aA
import com.talvitia.desktop.log.SavedLog

private class RenameLogAction(
    private val log: SavedLog,
    private val pendingAction: aA<LogAction?>,
    private val statusText: aA<String>,
    private val errorText: aA<String>,
    private val dialogVisible: aA<Boolean>,
) : (() -> Unit) {
    override fun invoke() {
        // Nothing is renamed here. Passes the file name minus one trailing ".csv", e.g. "trip.csv"
        // becomes "trip"; other names pass unchanged.
        LogActions.requestAction(
            pendingAction,
            statusText,
            errorText,
            dialogVisible,
            LogAction(LogActionType.RENAME_LOG, log.id, log.fileName.removeSuffix(".csv")),
        )
    }
}
