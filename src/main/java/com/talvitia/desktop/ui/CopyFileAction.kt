package com.talvitia.desktop.ui

import androidx.compose.d.aA
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.SavedLog
import kotlinx.coroutines.CoroutineScope

private class CopyFileAction(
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
        // Same state holders and default fileExport as ShowInExplorerAction; only the run step
        // differs, copying instead of revealing.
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
