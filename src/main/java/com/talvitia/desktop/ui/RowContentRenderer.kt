/*
 * Draws one row of a lazy list of log entries, where `rows[index]` holds entry ids that index into
 * `document`. Each id becomes an equally weighted text button showing a colour swatch and the
 * entry's name, with the same name in a hover tooltip. An id counts as selected when it is in
 * `visibleIds`, and clicking hands the id and that set to `document.toggleLogVisible`. Label
 * opacity comes from `viewport.labelAlpha`, and `invoke` lets an instance be called directly with
 * a scope and an index.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.TooltipArea
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.log.LogDocument

/**
 * Renders one row of log entries; rows shorter than [columnCount] are padded with spacers.
 */
class RowContentRenderer(
    private val rows: List<List<Int>>,
    private val columnCount: Int,
    private val visibleIds: Set<Int>,
    private val document: LogDocument,
    private val viewport: ViewportState,
) {
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    fun renderRow(@Suppress("UNUSED_PARAMETER") scope: LazyItemScope, index: Int) {
        // `index` must be within `rows`, or the list lookup throws.
        val row = rows[index]
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Every id is passed to both `nameForIndex` and `LogColorImage`, so it must be a valid
            // entry index for the document.
            row.forEach { id ->
                val selected = id in visibleIds
                val shape = RoundedCornerShape(10.dp)
                TooltipArea(
                    tooltip = {
                        Text(document.nameForIndex(id))
                    },
                    modifier = Modifier.weight(1f),
                ) {
                    // The renderer keeps no state of its own, so the highlight follows only the
                    // `visibleIds` set it was built with.
                    androidx.compose.material.TextButton(
                        onClick = { document.toggleLogVisible(id, visibleIds) },
                        contentPadding = PaddingValues(horizontal = 10.dp, vertical = 5.dp),
                        shape = shape,
                        colors = ButtonDefaults.textButtonColors(
                            backgroundColor = if (selected) {
                                androidx.compose.material.MaterialTheme.colors.primary.copy(alpha = 0.2f)
                            } else {
                                // Unselected buttons keep the default button background instead of
                                // a tint.
                                androidx.compose.ui.graphics.Color.Unspecified
                            },
                            contentColor = androidx.compose.material.MaterialTheme.colors.onSurface.copy(alpha = viewport.labelAlpha),
                        ),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            LogColorImage(index = id, size = 18)
                            Text(
                                document.nameForIndex(id),
                                modifier = Modifier.padding(start = 6.dp),
                                style = MaterialTheme.typography.body2,
                                color = MaterialTheme.colors.onSurface.copy(alpha = viewport.labelAlpha),
                            )
                        }
                    }
                }
            }
            // With `columnCount` 3 and a one-id row, two spacers are added, so the button takes a
            // third of the width. A row longer than `columnCount` gives a negative count, and
            // `repeat` then adds no spacers.
            repeat(columnCount - row.size) {
                Spacer(Modifier.weight(1f))
            }
        }
    }

    /**
     * Forwards to `renderRow`, so the instance can be called with `(scope, index)` like a
     * function.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        renderRow(scope, index)
    }
}
