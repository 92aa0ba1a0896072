package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.talvitia.desktop.log.LogFolder
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.LogLibrarySnapshot
import com.talvitia.desktop.log.SavedLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Content of one folder row in the lazy list: the folders a log can be moved to.
internal fun LazyListScope.FolderItems(
    items: List<LogFolder>,
    scope: CoroutineScope,
    library: LogLibrary,
    moveTarget: LibraryDialog,
    busy: MutableState<Boolean>,
    statusText: MutableState<String>,
    errorText: MutableState<String>,
    dialogVisible: MutableState<Boolean>,
    pendingAction: MutableState<LibraryDialog?>,
) {
    // Each call draws one entry of items.
    items(items, key = { it.id }) { folder ->
        // The remembered handler is reused until scope, library, moveTarget or folder changes;
        // then a new MoveLogTask is built and stored.
        val onClick = remember(scope, library, moveTarget, folder) {
            MoveLogTask(library, moveTarget, folder, scope, busy, statusText, errorText, dialogVisible, pendingAction)
        }
        renderFolderRow(folder.name, Modifier.fillMaxWidth(), !busy.value, onClick)
    }
}

// Content of one saved log row in the lazy list.
internal fun LazyListScope.LogsTabItems(
    items: List<SavedLog>,
    callbacks: Callbacks?,
    onName: (String) -> Unit,
    scope: CoroutineScope,
    library: LogLibrary,
    foldersState: State<LogLibrarySnapshot>,
    busy: MutableState<Boolean>,
    pendingAction: MutableState<LibraryDialog?>,
    statusText: MutableState<String>,
    errorText: MutableState<String>,
    dialogVisible: MutableState<Boolean>,
) {
    items(items, key = { it.id }) { log ->
        // name is null when no folder has log.folderId.
        val name = foldersState.value.folders.firstOrNull { it.id == log.folderId }?.name
        val phase = !busy.value
        // mark is null when callbacks is null.
        val mark = callbacks?.onMark?.invoke(log)
        val buildAction = remember(callbacks, log) { RenameCallbackAction(callbacks, log) }
        // This handler gets the request id when it is called, so callbacks is its only key.
        val requestAction = remember(callbacks) { IndexCallbackAction(callbacks) }
        val openAction = remember(onName, log) { NameCallbackAction(onName, log) }
        // The move, delete and rename handlers are keyed only on log. A change to the state
        // objects alone keeps the handlers built earlier and the states they captured.
        val moveAction = remember(log) { MoveLogAction(log, pendingAction, statusText, errorText, dialogVisible) }
        val deleteAction = remember(log) { DeleteLogAction(log, pendingAction, statusText, errorText, dialogVisible) }
        val renameAction = remember(log) { RenameLogAction(log, pendingAction, statusText, errorText, dialogVisible) }
        // The copy-file and show-in-folder handlers launch on scope with library, so a change to
        // either of them rebuilds the handler.
        val copyFileAction = remember(scope, library, log) {
            CopyFileAction(library, log, scope, busy, statusText, errorText, dialogVisible, pendingAction)
        }
        val showAction = remember(scope, library, log) {
            ShowInExplorerAction(library, log, scope, busy, statusText, errorText, dialogVisible, pendingAction)
        }
        renderLogRow(
            log, name, phase, mark, buildAction, requestAction, openAction, moveAction,
            deleteAction, renameAction, copyFileAction, showAction,
        )
    }
}

/** The two steps every My Logs action goes through: a dialog is asked for, or a library call runs. */
internal object LogActions {
    /** Opens the dialog for [action]; the texts left by an earlier run are cleared. */
    fun requestAction(
        pendingAction: MutableState<LibraryDialog?>,
        statusText: MutableState<String>,
        errorText: MutableState<String>,
        dialogVisible: MutableState<Boolean>,
        action: LibraryDialog,
    ) {
        statusText.value = ""
        errorText.value = ""
        pendingAction.value = action
        dialogVisible.value = true
    }

    /**
     * Runs [run] off the UI thread while [busy] is set: its message goes to [statusText], a
     * failure's to [errorText]. A [fileExport] run is a dialog's own step (such as the move to the
     * chosen folder): success closes the dialog, a failure leaves it open with the error.
     */
    fun runWithProgress(
        scope: CoroutineScope,
        busy: MutableState<Boolean>,
        statusText: MutableState<String>,
        errorText: MutableState<String>,
        dialogVisible: MutableState<Boolean>,
        pendingAction: MutableState<LibraryDialog?>,
        fileExport: Boolean = false,
        run: () -> String,
    ) {
        busy.value = true
        statusText.value = ""
        errorText.value = ""
        scope.launch {
            try {
                statusText.value = withContext(Dispatchers.IO) { SuspendStringAction(run).run(this) }
                if (fileExport) {
                    dialogVisible.value = false
                    pendingAction.value = null
                }
            } catch (error: Exception) {
                errorText.value = error.message ?: error.toString()
            } finally {
                busy.value = false
            }
        }
    }
}
