/*
 * Renders one lazy-list row of a log table. The list position is mapped through rowIndices to a
 * document row, which is drawn as a fixed-width line-number cell followed by one cell per visible
 * column. Each composition reads the viewport's pinned row and search query, and clicks go to a
 * SelectIndexAction for that row. Column widths come from a shared snapshot map, so a width change
 * made elsewhere recomposes these cells.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.theme.DesktopTheme

class LogRowContent(
    private val rowIndices: List<Int>,
    private val logDocument: LogDocument,
    private val viewport: ViewportState,
    private val visibleColumns: List<Int>,
    private val columnWidths: SnapshotStateMap<Int, Float>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index is the position in the displayed list and itemIndex is the position in
        // logDocument.rows. The parity and anchor checks use itemIndex, so with displayed rows [3,
        // 4, 6] the rows 4 and 6 both get the variant colour.
        val itemIndex = rowIndices[index]
        val row = logDocument.rows[itemIndex]
        val anchor = viewport.pinnedRowIndex
        // The anchored row is tinted, the other rows alternate their background
        val background = Modifier.fillMaxWidth().background(
            if (anchor == null || anchor != itemIndex) {
                if (itemIndex % 2 == 0) DesktopTheme.primaryVariantColor else DesktopTheme.primaryColor
            } else {
                DesktopTheme.surfaceColor.copy(alpha = 0.25f)
            }
        )
        // A new SelectIndexAction is built when this changes, so clicks always target the
        // current viewport and itemIndex.
        val onClick = remember(viewport, itemIndex) { SelectIndexAction(viewport, itemIndex) }
        Row(background.clickable(onClick = onClick).height(34.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(row.line.toString(), Modifier.width(75.dp).padding(6.dp), DesktopTheme.onErrorColor, fontSize = 12.sp)
            for (columnIndex in visibleColumns) {
                // Column 0 is the time text. Any other column c is formatted by
                // logDocument.columns[c - 1] from row.cells[c], so column 2 uses columns[1] on
                // cells[2].
                val text = if (columnIndex == 0) {
                    row.timeText
                } else {
                    logDocument.columns[columnIndex - 1].formatValue(row.cells[columnIndex])
                }
                val highlighted = buildAnnotatedString {
                    append(text)
                    // Highlight every case-insensitive match of the search query
                    if (!viewport.searchQuery.isBlank()) {
                        // Matches never overlap because each search resumes at the end of the
                        // previous match, so the query "aa" in "aaaa" marks 0–2 and 2–4.
                        var start = text.indexOf(viewport.searchQuery, ignoreCase = true)
                        while (start >= 0) {
                            addStyle(
                                SpanStyle(background = DesktopTheme.borderColor.copy(alpha = 0.35f)),
                                start,
                                start + viewport.searchQuery.length,
                            )
                            start = text.indexOf(viewport.searchQuery, start + viewport.searchQuery.length, ignoreCase = true)
                        }
                    }
                }
                // A missing width entry falls back to 120 for the time column and 180 for the
                // other columns, in dp.
                val fixedWidth = columnWidths[columnIndex] ?: if (columnIndex == 0) 120.0f else 180.0f
                Text(
                    highlighted,
                    Modifier.width(fixedWidth.dp).padding(horizontal = 6.dp),
                    DesktopTheme.onSurfaceColor,
                    fontSize = 12.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
        }
    }
}
