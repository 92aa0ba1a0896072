/*
 * Loads a library log on a background thread and shows it either as a filtered, sortable table or
 * as the combined graph, switched by state.mode. Mode 0 is the table and any other value the
 * graph. LogViewer owns the load, the retry and the error display, and it writes the loaded
 * document into the shared ViewportState after clearing the caches that belong to it. A second
 * effect mirrors the graph preferences into the settings store. LogTable reads the filter and sort
 * fields of the same state, recomputes the shown row indices in an effect and lays out a
 * horizontally scrolling grid whose column widths come from state.heights.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.settings.GraphPreferences
import com.talvitia.desktop.settings.SettingsStore
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A saved log of the library as a table or as the combined graph, with its CSV warnings, the
 * parameter picker and the log switcher. The document is kept in state.selection; opening the
 * viewer again reads the file only when its size or modification time changed.
 */
@Composable
fun LogViewer(
    library: LogLibrary,
    logId: String,
    state: ViewportState,
    settings: SettingsStore?,
    onOpenLog: (String) -> Unit,
    onClose: () -> Unit,
) {
    val logs by library.state.collectAsState()
    // doc, error and attempt are keyed by logId, so switching logs drops them and shows the
    // progress bar until the new load ends.
    var doc by remember(logId) { mutableStateOf<LogDocument?>(null) }
    var error by remember(logId) { mutableStateOf<String?>(null) }
    var attempt by remember(logId) { mutableStateOf(0) }
    var lines by remember { mutableStateOf<List<String>?>(null) }
    // The effect restarts when logId changes or Retry bumps attempt, which cancels any load still
    // running.
    LaunchedEffect(logId, attempt) {
        error = null
        try {
            val cached = state.selection
            val loaded = withContext(Dispatchers.IO) {
                // The cached document is reused only when one exists and the stats loader's result
                // equals state.pendingRange; otherwise FileReloadLoader, which also receives
                // state, reads the file.
                if (cached != null && FileStatsLoader(library, logId)(this) == state.pendingRange) cached
                else FileReloadLoader(library, logId, state)(this)
            }
            // This compares identity, not equality: only a freshly read document clears the
            // caches, and a reused one leaves the view as it is.
            if (loaded !== cached) {
                // Ranges and the row finder belong to the document, so a new read recomputes them.
                state.seriesRanges = null
                state.rowFinder = null
                state.selection = loaded
                // The first document in this state gets the default view; a replacement keeps the
                // current left and right bounds through setView.
                if (cached == null) state.resetView() else state.setView(state.left, state.right)
            }
            doc = loaded
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A failure leaves doc as it was and shows the message, or the exception's toString
            // when it has none.
            error = e.message ?: e.toString()
        }
    }
    // Graph preferences follow the graph; an invalid line gap is not stored.
    LaunchedEffect(settings) {
        if (settings == null) return@LaunchedEffect
        // snapshotFlow reruns this block whenever gapText, tool, showPointLabels or showSidePanel
        // change; gap texts such as "0", "-2", "abc" or "NaN" yield null instead of preferences.
        snapshotFlow {
            state.gapText.toDoubleOrNull()?.takeIf { it.isFinite() && it > 0.0 }
                ?.let { GraphPreferences(it, state.tool.name, state.showPointLabels, state.showSidePanel) }
        }.collect(SettingsGraphCollector(settings))
    }

    Column(Modifier.fillMaxSize().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            TextButton(onClick = onClose, content = LogViewerComposables.backToMyLogsLabel)
            // The title is the log's file name, or the raw id while the library has no entry for
            // it.
            Text(
                logs.logs.firstOrNull { it.id == logId }?.fileName ?: logId,
                Modifier.weight(1f),
                color = DesktopTheme.onSurfaceColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            LogSelector(logs.logs, logId, onOpenLog)
            // Details puts each metadata entry as "key: value" into the shared dialog.
            doc?.let { d ->
                TextButton(
                    onClick = { lines = d.metadata.map { "${it.key}: ${it.value}" } },
                    content = LogViewerComposables.detailsLabel,
                )
            }
        }
        val d = doc
        val message = error
        // An error takes precedence over the document, so a failed retry hides a document still
        // held from an earlier attempt.
        if (message != null) {
            Text(message, color = DesktopTheme.dividerColor)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { attempt++ }, content = LogViewerComposables.retryLabel)
                Button(onClick = onClose, content = LogViewerComposables.myLogsLabel)
            }
        } else if (d == null) {
            LinearProgressIndicator(Modifier.fillMaxWidth())
        } else {
            // The warnings button appears only when the CSV gave warnings, and it puts the
            // document's own list into lines.
            if (d.warnings.isNotEmpty()) {
                TextButton(
                    onClick = { lines = d.warnings },
                    content = LogViewerComposables.readWarningsLabel,
                )
            }
            TabRow(selectedTabIndex = if (state.mode == 0) 0 else 1) {
                Tab(state.mode == 0, { state.mode = 0 }, text = LogViewerComposables.tableTabLabel)
                Tab(state.mode != 0, { state.mode = 1 }, text = LogViewerComposables.graphTabLabel)
            }
            LogParameterPicker(d, state)
            if (state.mode == 0) {
                LogTable(d, state)
            } else {
                Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    CombinedLogGraph(Modifier.fillMaxWidth(), d, state)
                }
            }
        }
    }
    // lines is copied to a local so it can be smart-cast; it holds either the warnings or the
    // metadata text.
    val items = lines
    if (items != null) {
        // The title is chosen by reference: only the document's own warnings list gets the CSV
        // warnings title, and any other list, such as the metadata lines, is titled Details.
        // Either way, closing sets lines back to null.
        AlertDialog(
            onDismissRequest = { lines = null },
            confirmButton = { TextButton(onClick = { lines = null }, content = LogViewerComposables.closeLabel) },
            title = if (items === doc?.warnings) LogViewerComposables.csvWarningsTitle else { { Row(content = LogViewerComposables.detailsLabel) } },
            text = {
                val content = StringItemContent(items)
                LazyColumn(Modifier.heightIn(max = 360.dp)) { items(items.size) { content(this, it) } }
            },
        )
    }
}

/**
 * The rows that pass the search and the time filter, sorted by the chosen column; a click on a
 * row anchors it, a click on a header sorts, dragging a header's edge resizes the column.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun ColumnScope.LogTable(doc: LogDocument, state: ViewportState) {
    // indices holds positions in doc.rows in display order; a new document starts with every row
    // until the loader replaces the list.
    val indices = remember(doc) { mutableStateOf(doc.rows.indices.toList()) }
    val loading = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Any change of document, search, sort or time bounds relaunches the loader and cancels the
    // previous run; loading drives the progress bar.
    LaunchedEffect(doc, state.searchQuery, state.sortColumn, state.sortDescending, state.timeFrom, state.timeTo) {
        FilterAndSortLoader(state, loading, doc, indices)(this)
    }
    LaunchedEffect(state.scrollToRow, indices.value) { SelectionClearer(state, listState, indices)(this) }
    // Column 0 is time and data column i is table column i + 1, so with three data columns and
    // hiddenIds {1} the table shows [0, 1, 3].
    val visibleColumns = listOf(0) + doc.columns.indices.filter { it !in state.hiddenIds }.map { it + 1 }

    // The on-graph button keeps the graph's window width: with left 10, right 30 and the anchor at
    // 50 s, the view becomes 40 to 60 and mode switches to the graph.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(state.searchQuery, { state.searchQuery = it }, Modifier.width(240.dp), label = LogViewerComposables.searchRowsLabel, singleLine = true)
        OutlinedTextField(state.timeFrom, { state.timeFrom = it }, Modifier.width(110.dp), label = LogViewerComposables.fromSecondsLabel, singleLine = true)
        OutlinedTextField(state.timeTo, { state.timeTo = it }, Modifier.width(110.dp), label = LogViewerComposables.toSecondsLabel, singleLine = true)
        // Reset empties the search and both time bounds, which relaunches the loader.
        TextButton(
            onClick = { state.searchQuery = ""; state.timeFrom = ""; state.timeTo = "" },
            content = LogViewerComposables.resetFiltersLabel,
        )
        // The anchored row becomes the graph's cursor, with the window centred on it.
        state.pinnedRowIndex?.let { anchor ->
            TextButton(onClick = {
                val half = (state.right - state.left) / 2
                state.setView(doc.rows[anchor].time - half, doc.rows[anchor].time + half)
                state.mode = 1
            }, content = LogViewerComposables.onGraphLabel)
        }
        CountBadge("${indices.value.size} / ${doc.rows.size}")
    }
    if (loading.value) LinearProgressIndicator(Modifier.fillMaxWidth())
    // state.heights is keyed by table column and holds widths here; a missing entry means 120 for
    // time and 180 for data. For [0, 1, 3] the sum is 480, and the grid adds 75 for the # column,
    // 555 dp in all.
    val widths = visibleColumns.sumOf { (state.heights[it] ?: if (it == 0) 120f else 180f).toDouble() }
    // Header and rows share one fixed-width column inside the horizontal scroll, so they scroll
    // together.
    Box(Modifier.weight(1f).fillMaxWidth().horizontalScroll(rememberScrollState())) {
        Column(Modifier.width((75 + widths).dp)) {
            Row(Modifier.fillMaxWidth().height(30.dp).background(DesktopTheme.secondaryColor)) {
                Text("#", Modifier.width(75.dp).padding(6.dp), DesktopTheme.onErrorColor, fontSize = 12.sp)
                for (column in visibleColumns) {
                    val default = if (column == 0) 120f else 180f
                    val arrow = if (state.sortColumn != column) "" else if (state.sortDescending) " ▼" else " ▲"
                    val name = if (column == 0) localize("Время, с", "Time, s") else doc.columns[column - 1].name
                    Row(Modifier.width((state.heights[column] ?: default).dp).fillMaxHeight()) {
                        // Only data columns get the column card tooltip; column − 1 maps back to
                        // doc.columns.
                        TooltipArea(tooltip = { if (column > 0) LogItemContent(doc, column - 1) }, modifier = Modifier.weight(1f)) {
                            Text(
                                name + arrow,
                                Modifier.fillMaxWidth().clickable {
                                    // Descending is set only when the column already sorted
                                    // ascending is clicked again; another column, or a descending
                                    // one, sorts ascending. The test must read sortColumn before
                                    // the next line changes it.
                                    state.sortDescending = state.sortColumn == column && !state.sortDescending
                                    state.sortColumn = column
                                }.padding(6.dp),
                                DesktopTheme.onSurfaceColor,
                                fontSize = 12.sp,
                                maxLines = 1,
                                overflow = TextOverflow.Ellipsis,
                            )
                        }
                        // The 4 dp strip at each header cell's right edge is the resize handle;
                        // ZoomAction gets the width map, the column and the default width.
                        Box(Modifier.width(4.dp).fillMaxHeight().background(DesktopTheme.borderColor.copy(alpha = 0.3f))
                            .pointerInput(column, ZoomAction(state.heights, column, default)))
                    }
                }
            }
            // Rows use the same indices, visible columns and widths as the header, with one lazy
            // item per filtered row.
            val content = LogRowContent(indices.value, doc, state, visibleColumns, state.heights)
            LazyColumn(state = listState) { items(indices.value.size) { content(this, it) } }
        }
    }
}
