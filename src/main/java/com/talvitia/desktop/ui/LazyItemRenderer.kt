/*
 * Draws one lazy-list row: the item at the row's index is read as a lane number. That lane's cell
 * from the current log row is passed to LogGraphValueRow, together with the shared log and
 * viewport.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.LogRow

class LazyItemRenderer(
    private val items: List<Any?>,
    private val log: LogDocument,
    private val viewport: ViewportState,
    private val row: LogRow?,
    private val listState: LazyListState,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
        index: Int,
    ) = renderItem(itemScope, index)

    @Composable
    fun renderItem(
        itemScope: LazyItemScope,
        index: Int,
    ) {
        val laneIndex = (items[index] as Number).toInt()
        // Cells are offset by one, so lane 0 reads cells[1]. A null row or cell, or a blank cell,
        // shows a dash. The pinned value is hidden while the list is scrolling.
        LogGraphValueRow(
            log = log,
            viewport = viewport,
            laneIndex = laneIndex,
            cellValue = row?.cells?.get(laneIndex + 1)?.ifBlank { "—" } ?: "—",
            showPinnedValue = !listState.isScrollInProgress,
        )
    }
}
