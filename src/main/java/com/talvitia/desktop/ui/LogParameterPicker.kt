/*
 * Renders a collapsible picker where the user ticks log columns grouped by MeasureUnit category,
 * and stores the ticked set on a ViewportState. LogParameterPicker groups column indices by
 * category once per document and mode. It filters them by the search text that ParameterSearch
 * writes into state.title and lays them out as checkbox grids whose width follows the space
 * available. Every checkbox and the All and Clear all buttons go through applySelection, which
 * writes hiddenIds when mode is 0 and visibleIds otherwise. Collapsed categories are kept in
 * state.events, so the header click and the row-hiding check read the same set.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.MeasureUnit
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Shared button for the picker controls, with a fixed 38 dp height and 10 dp corners so it lines
 * up with the search field in the same row; active switches the container to the primary color,
 * and the disabled state uses a 45 percent translucent onPrimary container.
 */
@Composable
fun ViewerButton(
    text: String,
    modifier: Modifier = Modifier,
    active: Boolean = false,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    Button(
        onClick = onClick,
        modifier = modifier
            .height(38.dp),
        enabled = enabled,
        shape = RoundedCornerShape(10.dp),
        colors =
            ButtonDefaults.buttonColors(
                containerColor = if (active) {
                    DesktopTheme.primaryColor
                } else {
                    DesktopTheme.onPrimaryColor
                },
                contentColor = DesktopTheme.onSurfaceColor,
                disabledContainerColor = DesktopTheme.onPrimaryColor.copy(alpha = 0.45f),
                disabledContentColor = DesktopTheme.disabledColor,
            ),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        Text(
            text = text,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Shows a header row at all times and the searchable checkbox grid only while state.isLocked is
 * true; each change is written back to state rather than held locally.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun LogParameterPicker(
    doc: LogDocument,
    state: ViewportState,
) {
    // In mode 0 a checked box means the column is in hiddenIds; in any other mode it means the
    // column is in visibleIds. This one set drives the counts, the checkbox states and the toggles
    // below.
    val selected = if (state.mode == 0) state.hiddenIds else state.visibleIds
    val mode = state.mode
    // Keyed on doc and mode because the mode decides which columns qualify. Categories keep the
    // order of MeasureUnit.entries, and a category with no qualifying column is dropped. For
    // example, if numeric column 0 and non-numeric column 1 share a category, mode 0 yields [0, 1]
    // and any other mode yields [0].
    val categories = remember(doc, mode) {
        MeasureUnit.entries.mapNotNull { category ->
            val items =
                doc.columns.indices.filter { index ->
                    val column = doc.columns[index]
                    // Outside mode 0 only numeric columns are offered
                    val target =
                        if (state.mode == 0) {
                            true
                        } else {
                            column.isNumeric
                        }
                    target && MeasureUnit.fromUnitText(column) == category
                }
            if (items.isNotEmpty()) {
                category to items
            } else {
                null
            }
        }
    }
    val listState = rememberLazyListState()

    BoxWithConstraints(
        modifier = Modifier
            .fillMaxWidth()
            .background(DesktopTheme.backgroundColor, RoundedCornerShape(14.dp))
            .padding(10.dp),
    ) {
        // At 820 dp or more the controls always sit in one Row; below that width, the expanded
        // picker switches to a wrapping FlowRow.
        val wide = maxWidth >= 820.dp
        // Takes a Modifier so the same header gets a fixed 160 dp width inside the FlowRow and a
        // weight inside the Row.
        val header: @Composable (Modifier) -> Unit = { modifier ->
            Column(
                modifier = modifier,
            ) {
                Text(
                    text = localize("Параметры", "Parameters"),
                    color = DesktopTheme.onSurfaceColor,
                    fontWeight = FontWeight.W500,
                    fontFamily = DesktopTheme.baseFontFamily,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Counts the current set against all columns, not against the filtered or
                // qualifying ones, so in mode 0 the first number is the count of hidden columns.
                Text(
                    text =
                        localize(
                            "Выбрано " + selected.size + " из " + doc.columns.size,
                            "Selected " + selected.size + " of " + doc.columns.size,
                        ),
                    color = DesktopTheme.onErrorColor,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }

        // All and Clear all appear only while expanded; the toggle button flips isLocked, which
        // shows or hides both the grid and these two buttons.
        val filterControls: @Composable () -> Unit = {
            if (state.isLocked) {
                // Passes every index; outside mode 0, applySelection then keeps only the numeric
                // ones.
                ViewerButton(
                    text = localize("Все", "All"),
                    onClick = { applySelection(state, doc, doc.columns.indices.toSet()) },
                )
                ViewerButton(
                    text = localize("Снять все", "Clear all"),
                    onClick = { applySelection(state, doc, emptySet()) },
                )
            }

            ViewerButton(
                text = if (state.isLocked) localize("Свернуть ▴", "Collapse ▴") else localize("Раскрыть ▾", "Expand ▾"),
                onClick = { state.isLocked = !state.isLocked },
            )
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Narrow and expanded places header, search and buttons in a wrapping flow; otherwise
            // a single Row is used, and the search field appears only when expanded.
            if (!wide && state.isLocked) {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    header(Modifier.width(160.dp))
                    ParameterSearch(
                        modifier = Modifier.width(220.dp),
                        state = state,
                    )
                    filterControls()
                }
            } else {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Weight 1 lets the header take the leftover width, pushing the search field
                    // and buttons to the right end.
                    header(Modifier.weight(1f))
                    if (state.isLocked) {
                        ParameterSearch(
                            modifier = Modifier.width(320.dp),
                            state = state,
                        )
                    }
                    filterControls()
                }
            }

            if (state.isLocked) {
                // The grid has a fixed 260 dp height and scrolls inside it; this box's own width
                // decides how many checkboxes fit per row.
                BoxWithConstraints(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(260.dp),
                ) {
                    // For example, 700 dp gives 3 per row, 500 dp gives 2 and 400 dp gives 1.
                    val maxRow =
                        when {
                            maxWidth >= 880.dp -> 4
                            maxWidth >= 650.dp -> 3
                            maxWidth >= 420.dp -> 2
                            else -> 1
                        }
                    // The trimmed query matches a column by name or unit, ignoring case; a null
                    // unit counts as empty, and a blank query matches every column.
                    val query = state.title.trim()
                    // Each entry keeps the full index list for the header count and the search
                    // matches for the rows; categories with no match are dropped, so they get no
                    // header either.
                    val visibleCategories =
                        categories
                            .map { (category, indices) ->
                                val matches =
                                    indices.filter { index ->
                                        query.isBlank() ||
                                            doc.columns[index].name.contains(query, ignoreCase = true) ||
                                            doc.columns[index].unit.orEmpty().contains(query, ignoreCase = true)
                                    }
                                Triple(category, indices, matches)
                            }.mapNotNull { (category, indices, matches) ->
                                if (matches.isEmpty()) return@mapNotNull null
                                Triple(category, indices, matches)
                            }
                    LazyColumn(
                        modifier =
                            Modifier
                                .fillMaxSize()
                                .padding(end = 12.dp),
                        state = listState,
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        visibleCategories.forEach { (category, indices, matches) ->
                            item(key = category) {
                                // A category shows as collapsed only when it is in state.events
                                // and no search is active; during a search every header shows ▾
                                // because its matches are listed regardless.
                                val expanded = !(query.isBlank() && state.events.contains(category))
                                Row(
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(8.dp))
                                            .clickable {
                                                // Toggles the category's membership in state.events.
                                                // Because the set lives on state, the choice
                                                // survives recomposition, and it is set aside while
                                                // a query is present.
                                                if (state.events.contains(category)) {
                                                    state.events.remove(category)
                                                } else {
                                                    state.events.add(category)
                                                }
                                            }.padding(horizontal = 8.dp, vertical = 5.dp),
                                    verticalAlignment = Alignment.CenterVertically,
                                ) {
                                    Text(
                                        text = (if (expanded) "▾ " else "▸ ") + category.label,
                                        modifier = Modifier.weight(1f),
                                        color = DesktopTheme.onSurfaceColor,
                                        style = MaterialTheme.typography.labelLarge,
                                    )
                                    // Counts selected columns among all of the category's indices,
                                    // not just the search matches, so the figure does not change
                                    // while typing.
                                    Text(
                                        text = "${indices.count { it in selected }} / ${indices.size}",
                                        color = DesktopTheme.onErrorColor,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                            }
                            // Collapsed categories hide their rows unless a search is active
                            if (query.isBlank() && state.events.contains(category)) return@forEach
                            // Splits the matches into rows of maxRow; for example, 7 matches with
                            // maxRow 3 give rows of 3, 3 and 1.
                            val rows = matches.chunked(maxRow)
                            // Each row is keyed by the category name followed by its first index;
                            // chunked indices are distinct, so within one category no two rows
                            // share a first index.
                            items(
                                rows,
                                key = { row -> category.name + row.first() },
                            ) { row ->
                                Row(
                                    modifier = Modifier.fillMaxWidth(),
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                                ) {
                                    row.forEach { index ->
                                        Row(
                                            modifier = Modifier.weight(1f),
                                            verticalAlignment = Alignment.CenterVertically,
                                            horizontalArrangement = Arrangement.spacedBy(6.dp),
                                        ) {
                                            // Adds or removes this index from the whole current
                                            // set, not just the visible matches, and hands the
                                            // result to applySelection.
                                            Checkbox(
                                                checked = index in selected,
                                                onCheckedChange = { checked ->
                                                    applySelection(
                                                        state,
                                                        doc,
                                                        if (checked) selected + index else selected - index,
                                                    )
                                                },
                                            )
                                            Text(
                                                text = doc.columns[index].name,
                                                color = DesktopTheme.onSurfaceColor.copy(alpha = 0.85f),
                                                maxLines = 1,
                                                overflow = TextOverflow.Ellipsis,
                                                style = MaterialTheme.typography.bodySmall,
                                            )
                                        }
                                    }
                                    // Pads a short last row with weighted spacers so its cells
                                    // keep the width of a full row; a single item with maxRow 3
                                    // gets two spacers.
                                    repeat(maxRow - row.size) {
                                        Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                        // Appears when no category has a matching column, whether because of the
                        // query or because none qualified.
                        if (visibleCategories.isEmpty()) {
                            item {
                                Text(
                                    text = localize("Нет параметров", "No parameters"),
                                    color = DesktopTheme.primaryColor,
                                    style = MaterialTheme.typography.bodySmall,
                                )
                            }
                        }
                    }
                    // Shares listState with the LazyColumn so the thumb tracks its scroll; the 12
                    // dp end padding on the list leaves room for the bar.
                    VerticalScrollbar(
                        adapter = rememberScrollbarAdapter(listState),
                        modifier =
                            Modifier
                                .align(Alignment.CenterEnd)
                                .fillMaxHeight(),
                    )
                }
            }
        }
    }
}

/**
 * Edits state.title directly, so the picker's filtering picks up each keystroke when it
 * recomposes; the focused flag is local and only changes the border color.
 */
@Composable
private fun ParameterSearch(
    modifier: Modifier,
    state: ViewportState,
) {
    var focused by remember { mutableStateOf(false) }

    BasicTextField(
        value = state.title,
        onValueChange = { state.title = it },
        modifier = modifier
            .height(38.dp)
            .onFocusChanged { focused = it.isFocused }
            .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(10.dp))
            .border(
                1.dp,
                if (focused) DesktopTheme.successColor else DesktopTheme.borderColor,
                RoundedCornerShape(10.dp),
            ).padding(horizontal = 10.dp),
        textStyle = MaterialTheme.typography.bodyMedium.copy(color = DesktopTheme.onSurfaceColor),
        singleLine = true,
        cursorBrush = SolidColor(DesktopTheme.onSurfaceColor),
        decorationBox = { field ->
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.CenterStart,
                ) {
                    // The hint is drawn under the field's inner text while the title is empty,
                    // because both sit in the same Box.
                    if (state.title.isEmpty()) {
                        Text(
                            text = localize("Поиск параметров", "Search parameters"),
                            color = DesktopTheme.onErrorColor,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                    field()
                }
                // The × clears the title, which empties the query and so brings back the collapsed
                // state of categories.
                if (state.title.isNotEmpty()) {
                    Text(
                        text = "×",
                        modifier =
                            Modifier
                                .clickable {
                                    state.title = ""
                                }.padding(start = 8.dp),
                        color = DesktopTheme.onErrorColor,
                    )
                }
            }
        },
    )
}

/**
 * Routes a new set to the field that the current mode uses. Mode 0 stores it unchanged in
 * hiddenIds; other modes keep only numeric columns, so {0, 1, 2} with column 1 non-numeric becomes
 * {0, 2} in visibleIds.
 */
private fun applySelection(
    state: ViewportState,
    doc: LogDocument,
    selected: Set<Int>,
) {
    if (state.mode == 0) {
        state.hiddenIds = selected
    } else {
        state.visibleIds = selected.filter { doc.columns[it].isNumeric }.toSet()
    }
}
