package com.talvitia.desktop.ui

import androidx.compose.d.aA
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.SavedLog
import kotlinx.coroutines.CoroutineScope

private class ShowInExplorerAction(
    private val library: LogLibrary,
    private val log: SavedLog,
    private val scope: CoroutineScope,
    private val busy: aA<Boolean>,
    private val statusText: aA<String>,
    private val errorText: aA<String>,
    private val dialogVisible: aA<Boolean>,
    private val pendingAction: aA<LogAction?>,
) : (() -> Unit) {
    override fun invoke() {
        // Goes through runWithProgress with the same state holders as the copy and move actions;
        // fileExport is left at its default, unlike MoveLogTask.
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
