/*
 * Shows the log library as a searchable list of folders and logs and runs library changes through
 * dialogs. MyLogsTab holds the shared UI state (busy flag, pending dialog, status, error, dialog
 * visibility) as MutableState objects. It passes those same objects to LogActions, LogsTabItems
 * and LibraryDialogHost, so an action started from any row shows its progress and message here. A
 * request stores a pending LibraryDialog; the host appears while dialogVisible is true and hands
 * the chosen step to LogActions.runWithProgress. The row and menu composables only draw and
 * forward clicks to the callbacks they are given.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.log.LogFolder
import com.talvitia.desktop.log.LogFolderItem
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.RecordingStatus
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.log.filterAndSort
import com.talvitia.desktop.log.SortOrder as FolderOrder
import com.talvitia.desktop.settings.SettingsStore
import com.talvitia.desktop.theme.DesktopTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The My Logs page: the folders (the simulation recordings apart in their own), the logs outside
 * any folder, and the logs of the opened folder; the search matches folder names and log names or
 * VINs anywhere. [callbacks] builds a graph and links power requests, [openLog] opens a log by id
 * in the viewer; with [settings], the sort orders are kept while "remember the log sorting" is on.
 */
@Composable
fun MyLogsTab(
    modifier: Modifier,
    library: LogLibrary,
    callbacks: Callbacks?,
    openLog: (String) -> Unit,
    settings: SettingsStore? = null,
) {
    // The snapshot drives both lists, and snapshotState itself is passed on to LogsTabItems.
    val snapshotState = library.state.collectAsState()
    val snapshot = snapshotState.value
    val scope = rememberCoroutineScope()
    val busy = remember { mutableStateOf(false) }
    // pending holds the requested dialog and dialogVisible whether it shows; the host needs both,
    // and dismissing clears both.
    val pending = remember { mutableStateOf<LibraryDialog?>(null) }
    // status and error use the empty string to mean no message.
    val status = remember { mutableStateOf("") }
    val error = remember { mutableStateOf("") }
    val dialogVisible = remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var openFolder by remember { mutableStateOf<LogFolderItem?>(null) }
    // Saved orders apply only while remembering is on; they are stored as enum names and read back
    // with valueOf. Without them, folders sort by name ascending and logs newest first.
    val saved = settings?.settings?.value?.takeIf { it.rememberSorting }
    var folderOrder by remember { mutableStateOf(saved?.let { FolderOrder.valueOf(it.folderSort) } ?: FolderOrder.NAME_ASC) }
    var logOrder by remember { mutableStateOf(saved?.let { SortOrder.valueOf(it.librarySort) } ?: SortOrder.NEWEST) }
    fun request(action: LibraryDialog) = LogActions.requestAction(pending, status, error, dialogVisible, action)

    // refresh opens the library first; a refusal (another window holds it) shows as the error.
    LaunchedEffect(library) {
        // On success the error becomes the empty string, which clears an earlier message.
        error.value = runCatching { withContext(Dispatchers.IO) { ClearLibraryAction(library).run(this) } }
            .exceptionOrNull()?.let { it.message ?: it.toString() }.orEmpty()
    }
    // The needle is trimmed, so a query of only spaces counts as no search.
    val needle = query.trim()
    val logs = snapshot.logs.filter { log ->
        val here = when (val folder = openFolder?.id) {
            // At the top level with no search, only logs that are outside every folder and not
            // simulations show. Any search lists matching logs from all folders, so query "abc"
            // also finds a matching log in folder 7 from the top level.
            null -> needle.isNotEmpty() || (log.folderId == null && !log.simulation)
            "simulation" -> log.simulation
            else -> log.folderId == folder
        }
        // An empty needle matches every log because contains("") is true; file name and VIN are
        // both matched ignoring case.
        here && (log.fileName.contains(needle, true) || log.vin.contains(needle, true))
    }.sortedWith(
        when (logOrder) {
            // Date orders compare recordedAt; name orders compare lower-cased file names, so
            // "b.csv" comes before "C.csv".
            SortOrder.NEWEST -> compareByDescending { it.recordedAt }
            SortOrder.OLDEST -> compareBy { it.recordedAt }
            SortOrder.NAME_ASC -> compareBy { it.fileName.lowercase() }
            SortOrder.NAME_DESC -> compareByDescending<SavedLog> { it.fileName.lowercase() }
        }
    )

    Column(modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedTextField(
                query, { query = it }, Modifier.weight(1f),
                placeholder = MyLogsTabComposables.searchHintLambda, singleLine = true, colors = accountTextFieldColors(),
            )
            // A chosen order applies at once, and its name is stored only if remembering is on at
            // that moment.
            SortMenu("Folders", folderOrder, FolderOrder.entries, FolderOrder::label) { order ->
                folderOrder = order
                settings?.takeIf { it.settings.value.rememberSorting }?.update { it.copy(folderSort = order.name) }
            }
            SortMenu("Logs", logOrder, SortOrder.entries, SortOrder::label) { order ->
                logOrder = order
                settings?.takeIf { it.settings.value.rememberSorting }?.update { it.copy(librarySort = order.name) }
            }
            // New Folder is disabled while an action runs.
            Button({ request(LibraryDialog(LibraryAction.NEW_FOLDER)) }, enabled = !busy.value) { Text("New Folder") }
        }
        // An error is shown instead of any status and in the error colour; Dismiss clears both.
        val message = error.value.ifEmpty { status.value }
        if (message.isNotEmpty()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    message, Modifier.weight(1f), fontSize = 13.sp,
                    color = if (error.value.isNotEmpty()) DesktopTheme.dividerColor else DesktopTheme.hintColor,
                )
                TextButton({ status.value = ""; error.value = "" }, content = MyLogsTabComposables.dismissButtonLambda)
            }
        }
        if (busy.value) LinearProgressIndicator(Modifier.fillMaxWidth())
        // openFolder null means the top level; inside a folder, a header offers the way back.
        openFolder?.let { folder ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                TextButton({ openFolder = null }) { Text("← All logs") }
                Text(folder.name, color = DesktopTheme.onSurfaceColor, fontWeight = FontWeight.SemiBold)
            }
        }
        SubtleLazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            if (openFolder == null) {
                // Folders show only at the top level, sorted by filterAndSort with the raw query
                // and the folder order.
                items(filterAndSort(snapshot, query, folderOrder), key = { "folder:" + it.id }) { folder ->
                    FolderCard(
                        folder, !busy.value, { openFolder = folder },
                        { request(LibraryDialog(LibraryAction.RENAME_FOLDER, folder.id, folder.name)) },
                        { request(LibraryDialog(LibraryAction.DELETE_FOLDER, folder.id, folder.name)) },
                    )
                }
            }
            // The log rows get the same shared states, so their actions show progress and messages
            // here too.
            LogsTabItems(logs, callbacks, openLog, scope, library, snapshotState, busy, pending, status, error, dialogVisible)
            // The empty note waits for the library's ready snapshot, so a library still loading
            // doesn't claim to have no logs.
            if (snapshot.ready && logs.isEmpty()) item { Text("No logs here.", color = DesktopTheme.onErrorColor) }
        }
    }
    // The chosen step runs through runWithProgress with the shared states and fileExport set.
    pending.value?.takeIf { dialogVisible.value }?.let { dialog ->
        LibraryDialogHost(dialog, library, snapshot.folders, busy, pending, status, error, dialogVisible) { run ->
            LogActions.runWithProgress(scope, busy, status, error, dialogVisible, pending, fileExport = true, run = run)
        }
    }
}

/** A folder: its icon and name; a click runs [onClick] while [enabled]. */
@Composable
internal fun renderFolderRow(name: String, modifier: Modifier, enabled: Boolean, onClick: () -> Unit) {
    // The row is clickable only while enabled, and its name turns to the disabled colour
    // otherwise.
    Row(
        modifier.clip(DesktopTheme.mediumShape).background(DesktopTheme.surfaceColor)
            .clickable(enabled, onClick = onClick).padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Icon(AppIcons.logFolderIcon, null, Modifier.size(20.dp), tint = DesktopTheme.onSecondaryColor)
        Text(
            name, color = if (enabled) DesktopTheme.onSurfaceColor else DesktopTheme.disabledColor,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * One saved log: name and details, the graph and open buttons, a link to its power request, and
 * the actions menu. A log still recording shows that instead of any action.
 */
@Composable
internal fun renderLogRow(
    log: SavedLog,
    folderName: String?,
    enabled: Boolean,
    mark: PowerLogMark?,
    onBuild: () -> Unit,
    onRequest: (Int) -> Unit,
    onOpen: () -> Unit,
    onMove: () -> Unit,
    onDelete: () -> Unit,
    onRename: () -> Unit,
    onCopyFile: () -> Unit,
    onShowInFolder: () -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    Row(
        Modifier.fillMaxWidth().background(DesktopTheme.surfaceColor, DesktopTheme.mediumShape)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(Modifier.weight(1f)) {
            Text(log.fileName, color = DesktopTheme.onSurfaceColor, fontWeight = FontWeight.SemiBold)
            // Details drop null parts and join the rest with " · ": the recording time in the
            // local zone to the minute, the VIN unless blank, the duration to one decimal such as
            // "12.3 s", then the folder, Simulation and File missing when they apply.
            val details = listOfNotNull(
                DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.systemDefault())
                    .format(Instant.ofEpochMilli(log.recordedAt)),
                log.vin.ifBlank { null },
                "%.1f s".format(log.durationSeconds),
                folderName,
                "Simulation".takeIf { log.simulation },
                "File missing".takeIf { log.missing },
            )
            Text(details.joinToString(" · "), color = DesktopTheme.onErrorColor, fontSize = 12.sp)
        }
        // The request link comes before the recording check, so it shows even while the log is
        // recording.
        mark?.requestId?.let { id -> TextButton({ onRequest(id) }) { Text("Request #$id") } }
        // A recording log ends the row here through return@Row, so no build, open or menu controls
        // are composed for it.
        if (log.status == RecordingStatus.RECORDING) {
            MyLogsTabComposables.recordingInProgressLambda()
            return@Row
        }
        OutlinedButton(onBuild, enabled = enabled, content = MyLogsTabComposables.buildGraphLambda)
        OutlinedButton(onOpen, enabled = enabled, content = MyLogsTabComposables.openLambda)
        // Each menu item closes the menu before running its callback.
        Box {
            IconButton({ menu = true }, enabled = enabled, content = MyLogsTabComposables.logActionsLambda)
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem(MyLogsTabComposables.renameLambda, { menu = false; onRename() })
                DropdownMenuItem(MyLogsTabComposables.moveToFolderLambda, { menu = false; onMove() })
                DropdownMenuItem(MyLogsTabComposables.showInExplorerLambda, { menu = false; onShowInFolder() })
                DropdownMenuItem(MyLogsTabComposables.copyFileLambda, { menu = false; onCopyFile() })
                DropdownMenuItem({ Text("Delete") }, { menu = false; onDelete() })
            }
        }
    }
}

/** A folder of the list with its log count; user folders also have the rename and delete menu. */
@Composable
private fun FolderCard(item: LogFolderItem, enabled: Boolean, onOpen: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit) {
    var menu by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The folder name stays clickable while busy; only the menu button follows enabled.
        renderFolderRow(item.name, Modifier.weight(1f), true, onOpen)
        CountBadge(item.count.toString())
        // The simulation folder has no rename or delete menu.
        if (item.id != "simulation") {
            Box {
                IconButton({ menu = true }, enabled = enabled, content = MyLogsTabComposables.folderActionsLambda)
                DropdownMenu(menu, { menu = false }) {
                    DropdownMenuItem(MyLogsTabComposables.renameFolderLambda, { menu = false; onRename() })
                    DropdownMenuItem(MyLogsTabComposables.deleteFolderLambda, { menu = false; onDelete() })
                }
            }
        }
    }
}

/**
 * A drop-down labelled "title: current ▾" that lists entries by label; a choice closes it and goes
 * to onSelect, which decides what is kept.
 */
@Composable
private fun <T> SortMenu(title: String, current: T, entries: List<T>, label: (T) -> String, onSelect: (T) -> Unit) {
    var open by remember { mutableStateOf(false) }
    Box {
        TextButton({ open = true }) { Text("$title: ${label(current)} ▾") }
        DropdownMenu(open, { open = false }) {
            entries.forEach { entry -> DropdownMenuItem({ Text(label(entry)) }, { open = false; onSelect(entry) }) }
        }
    }
}

/**
 * The dialog of [dialog]: a name for a new or renamed folder or log, the folder to move a log to
 * (a click moves it), or the confirmation of a delete. [confirm] runs the chosen step.
 */
@Composable
private fun LibraryDialogHost(
    dialog: LibraryDialog,
    library: LogLibrary,
    folders: List<LogFolder>,
    busy: MutableState<Boolean>,
    pending: MutableState<LibraryDialog?>,
    status: MutableState<String>,
    error: MutableState<String>,
    dialogVisible: MutableState<Boolean>,
    confirm: (() -> String) -> Unit,
) {
    val scope = rememberCoroutineScope()
    // name and deleteLogs are keyed by dialog, so each new dialog starts from its original name
    // and an unchecked box.
    var name by remember(dialog) { mutableStateOf(dialog.originalName) }
    var deleteLogs by remember(dialog) { mutableStateOf(false) }
    // Each kind maps to a title and a step that makes the library call and returns the status
    // text. The steps read name when they run, so they use the text typed last. MOVE_LOG has no
    // step, so it gets no confirm button and moves on a folder click instead. The when has no
    // else, so a new kind must be added here.
    val (title, step) = when (dialog.kind) {
        LibraryAction.NEW_FOLDER -> "New Folder" to { library.createFolder(name); "Folder created." }
        LibraryAction.RENAME_FOLDER -> "Rename Folder" to { library.renameFolder(dialog.id, name); "Folder renamed." }
        LibraryAction.RENAME_LOG -> "Rename" to { library.renameLog(dialog.id, name); "Log renamed." }
        LibraryAction.MOVE_LOG -> "Move to Folder" to null
        LibraryAction.DELETE_LOG -> "Delete Log" to { library.deleteLog(dialog.id); "Log deleted." }
        LibraryAction.DELETE_FOLDER -> "Delete Folder" to { library.deleteFolder(dialog.id, deleteLogs); "Folder deleted." }
    }
    // Dismissing by an outside click, like Cancel, clears both dialogVisible and pending.
    AlertDialog(
        onDismissRequest = { dialogVisible.value = false; pending.value = null },
        containerColor = DesktopTheme.primaryVariantColor,
        titleContentColor = DesktopTheme.onSurfaceColor,
        textContentColor = DesktopTheme.onSurfaceColor,
        title = { Text(title) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                when (dialog.kind) {
                    // Only renaming a log shows the csv suffix beside the field.
                    LibraryAction.NEW_FOLDER, LibraryAction.RENAME_FOLDER, LibraryAction.RENAME_LOG -> OutlinedTextField(
                        name, { name = it }, singleLine = true, colors = accountTextFieldColors(),
                        suffix = MyLogsTabComposables.csvSuffixLambda.takeIf { dialog.kind == LibraryAction.RENAME_LOG },
                    )
                    LibraryAction.MOVE_LOG -> LazyColumn(Modifier.heightIn(max = 320.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        // Folders are listed in LogNameComparator order, and each item gets the
                        // shared states so it can run the move itself.
                        FolderItems(folders.sortedWith(LogNameComparator()), scope, library, dialog, busy, status, error, dialogVisible, pending)
                        if (folders.isEmpty()) item { Text("Create a folder first.") }
                    }
                    LibraryAction.DELETE_LOG -> Text("Delete ${dialog.originalName}? The file is removed from disk.")
                    // The box's value reaches deleteFolder only when the Delete step runs.
                    LibraryAction.DELETE_FOLDER -> Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(deleteLogs, { deleteLogs = it })
                        Text("Also delete the logs in ${dialog.originalName}")
                    }
                }
                // An error also shows inside the dialog while it is open.
                if (error.value.isNotEmpty()) Text(error.value, color = DesktopTheme.dividerColor, fontSize = 13.sp)
            }
        },
        confirmButton = {
            val label = when (dialog.kind) {
                LibraryAction.NEW_FOLDER -> "Create"
                LibraryAction.DELETE_LOG, LibraryAction.DELETE_FOLDER -> "Delete"
                else -> "Save"
            }
            step?.let { Button({ confirm(it) }, enabled = !busy.value) { Text(label) } }
        },
        dismissButton = {
            TextButton({ dialogVisible.value = false; pending.value = null }, content = MyLogsTabComposables.cancelButtonLambda)
        },
    )
}
