/*
 * Builds the graph's controls around a shared ViewportState. The toolbar flips the tool, label and
 * panel flags, and it hands the cursor row or the visible window to the table by writing the
 * table's fields and setting mode to 0. The value panel lists one row per shown series for the
 * cursor row. Each value row writes highlightedId and takes its dot colour from seriesColors by
 * column index. formatAxisValue turns axis numbers into short text.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.theme.DesktopTheme
import java.util.Locale

/** Line colours of the combined graph; a series takes the colour of its column index, cycling. */
val seriesColors = listOf(
    Color(0xFF58A6FF), Color(0xFFFF6070), Color(0xFF3FB950), Color(0xFFD29922),
    Color(0xFFB49AE8), Color(0xFF5BC6C3), Color(0xFFF0883E), Color(0xFFF2F2F4),
)

/** An axis number with at most two decimals and no trailing zeros: 12.50 gives "12.5". */
fun formatAxisValue(value: Double): String =
    "%.2f".format(Locale.US, value).trimEnd('0').trimEnd('.')

/** Tool, labels and value-panel switches of the graph, and the cursor and table actions. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun CombinedLogToolbar(
    doc: LogDocument,
    state: ViewportState,
    cursorIndex: Int?,
    onRelease: () -> Unit,
    onSettings: () -> Unit,
) {
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        for (tool in CanvasTool.entries) {
            // The when has no else branch, so it must name every CanvasTool entry; a new tool
            // needs its label here.
            val text = when (tool) {
                CanvasTool.CURSOR -> localize("Курсор", "Cursor")
                CanvasTool.PAN -> localize("Сдвиг", "Pan")
                CanvasTool.SELECT -> localize("Выделение", "Select")
            }
            // Only the button equal to state.tool shows active, and a click makes its tool the
            // current one.
            ViewerButton(text, active = state.tool == tool, onClick = { state.tool = tool })
        }
        // Labels and Values only toggle their flags; LogViewer's settings effect watches both and
        // stores them together with the tool.
        ViewerButton(localize("Подписи", "Labels"), active = state.showPointLabels, onClick = { state.showPointLabels = !state.showPointLabels })
        ViewerButton(localize("Значения", "Values"), active = state.showSidePanel, onClick = { state.showSidePanel = !state.showSidePanel })
        // Release appears only while a table row is pinned; what releasing does is left to
        // onRelease.
        if (state.pinnedRowIndex != null) {
            TextButton(onClick = onRelease) { LogGraphControlsSingletons.releaseCursorLabel() }
        }
        // The table shows the cursor row as its anchor and scrolls to it.
        if (cursorIndex != null) {
            TextButton(onClick = {
                state.pinnedRowIndex = cursorIndex
                state.scrollToRow = cursorIndex
                state.mode = 0
            }) { LogGraphControlsSingletons.pointInTableLabel() }
        }
        // The table's time filter takes the visible window.
        TextButton(onClick = {
            state.timeFrom = state.left.toString()
            state.timeTo = state.right.toString()
            state.mode = 0
        }) { LogGraphControlsSingletons.visibleRangeInTableLabel() }
        TextButton(onClick = onSettings) { LogGraphControlsSingletons.settingsAndControlsLabel() }
    }
}

/** The side panel: the cursor row's time and one value row per shown series. */
@Composable
fun CursorValuesPanel(modifier: Modifier, doc: LogDocument, state: ViewportState, cursorIndex: Int?) {
    // row is null when there is no cursor; otherwise cursorIndex must be a valid index into
    // doc.rows.
    val row = cursorIndex?.let { doc.rows[it] }
    val listState = rememberLazyListState()
    // Series are listed by ascending id whatever order visibleIds holds: {4, 1, 2} lists 1, 2, 4.
    val lanes = state.visibleIds.sorted()
    Column(modifier.background(DesktopTheme.backgroundColor, RoundedCornerShape(10.dp)).padding(8.dp)) {
        // The header gives the cursor row's time text in seconds, or a prompt to point at the
        // graph when row is null.
        Text(
            row?.let { localize("Время ${it.timeText} с", "Time ${it.timeText} s") }
                ?: localize("Наведите курсор на график", "Point at the graph"),
            color = DesktopTheme.onErrorColor,
            style = MaterialTheme.typography.bodySmall,
        )
        // The renderer is built with the sorted lanes and the cursor row, and it is called for
        // each lazy item with that item's scope and position, so position i stands for lanes[i].
        val renderer = LazyItemRenderer(lanes, doc, state, row, listState)
        // listState is remembered here and also handed to the renderer, so both see the same
        // scroll position.
        LazyColumn(state = listState) {
            items(lanes.size) { renderer(this, it) }
        }
    }
}

/** One series in the value panel; a click highlights it, a second click clears the highlight. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun LogGraphValueRow(
    log: LogDocument,
    viewport: ViewportState,
    laneIndex: Int,
    cellValue: String,
    showPinnedValue: Boolean,
) {
    // laneIndex is used both as the index into log.columns and as the id stored in highlightedId.
    val column = log.columns[laneIndex]
    // The row is a lambda so the same layout serves with or without the tooltip below. A click
    // sets highlightedId to this lane unless it already holds it, in which case takeIf gives null:
    // with 3 highlighted, clicking 3 clears it and clicking 5 highlights 5.
    val content: @Composable () -> Unit = {
        Row(
            Modifier.fillMaxWidth()
                .clickable { viewport.highlightedId = laneIndex.takeIf { viewport.highlightedId != it } }
                .padding(vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The dot's colour cycles through the eight seriesColors by index, so lanes 1 and 9
            // share the second colour.
            Box(Modifier.size(10.dp).background(seriesColors[laneIndex % seriesColors.size], CircleShape))
            Text(
                column.name,
                Modifier.weight(1f).padding(horizontal = 6.dp),
                color = DesktopTheme.onSurfaceColor,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
            // Value and unit are joined by a space with null parts dropped: "12.5" and "V" give
            // "12.5 V", and a null unit gives just "12.5".
            Text(
                listOfNotNull(column.formatValue(cellValue), column.unit).joinToString(" "),
                color = DesktopTheme.onSurfaceColor,
                fontFamily = DesktopTheme.baseFontFamily,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
    // The column card shows as a tooltip only while the list stands still.
    if (showPinnedValue) TooltipArea(tooltip = { LogItemContent(log, laneIndex) }) { content() } else content()
}
