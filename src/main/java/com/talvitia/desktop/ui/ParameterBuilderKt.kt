/*
 * Lets the user pick an ordered set of parameter keys, up to a limit, from grouped items, shown
 * either inside a dialog or embedded on its own. parameterBuilder holds the state: the pick, the
 * search text and the current tab. It lays out a header with search, a left column of tabs with
 * per-group counts, a middle list, a right column of presets and a footer. The middle list comes
 * from groupItems, using the tab and the keys the search matched, and ticking a row runs
 * toggleItem. On the Selected tab the same MutableState goes to ParameterSection, whose drag list
 * reorders or removes keys in place. The pick is handed out only when Apply passes it to onApply.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.talvitia.desktop.cache.CardOrder
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.ParameterCatalog
import com.talvitia.desktop.theme.DesktopTheme
import kotlin.math.roundToInt

/**
 * Removes the key if it is already picked. Otherwise it appends the key at the end while the pick
 * is below the limit, and at the limit the list comes back unchanged. With current [A, B] and
 * limit 2, key A gives [B] and key C gives [A, B]. A limit of zero or less lets nothing be added,
 * but present keys can still be removed.
 */
fun toggleItem(current: List<String>, key: String, limit: Int): List<String> = when {
    key in current -> current - key
    current.size < limit -> current + key
    else -> current
}

/**
 * Counts picked items per group key: picked items in groups g1, g1 and g2 give {g1=2, g2=1}.
 * Groups with nothing picked are absent from the map, and picked keys with no matching item are
 * not counted.
 */
fun countByGroup(items: List<BuilderItem>, selectedKeys: List<String>): Map<String, Int> =
    items.filter { it.key in selectedKeys.toSet() }.groupingBy { it.group }.eachCount()

// The tab is either a group key or one of the pseudo-tabs "\u0000all" (every group) and
// "\u0000selected" (the selection in pick order).
fun groupItems(
    items: List<BuilderItem>,
    groups: List<BuilderGroup>,
    selectedKeys: List<String>,
    tab: String,
    allowed: Set<String>?,
): List<Pair<String?, List<BuilderItem>>> {
    // A null allowed set shows every item; otherwise only keys in allowed are shown, which the
    // builder fills from the search.
    val visible = items.filter { allowed == null || it.key in allowed }
    // The Selected pseudo-tab follows the order of selectedKeys and drops keys with no visible
    // item. Any other tab is taken as a group key, and both of these come back as one untitled
    // pair.
    return when (tab) {
        "\u0000all" -> groups.mapNotNull { group ->
            val inGroup = visible.filter { it.group == group.key }
            // Groups come out in the order of groups, and a group with no visible item is dropped
            // rather than shown as an empty header.
            if (inGroup.isEmpty()) null else group.title to inGroup
        }
        "\u0000selected" -> listOf(null to selectedKeys.mapNotNull { key -> visible.find { it.key == key } })
        else -> listOf(null to visible.filter { it.group == tab })
    }
}

/**
 * Each preset keeps only the codes found in available, in its own order, and is dropped when fewer
 * than two remain. With available {0C, 06}, Boost keeps only 0C and is dropped, while Fuel keeps
 * [0C, 06].
 */
fun filterPresets(available: Set<String>): List<Pair<String, List<String>>> = listOf(
    localize("Основные", "Main") to ParameterCatalog.primaryCodes,
    localize("Наддув", "Boost") to listOf("0C", "0B", "10", "70", "6F", "11", "49", "8E"),
    localize("Топливо", "Fuel") to listOf("0C", "06", "07", "0A", "5E", "23", "24"),
)
    .map { (title, codes) -> title to codes.filter { it in available } }
    .filter { it.second.size >= 2 }

/**
 * Hosts parameterBuilder in a modal dialog that a click outside does not close; other dismiss
 * requests still call onClose. The surface takes 94% of the window width, capped at 700 dp when
 * dense or 1000 dp otherwise, and 84% or 92% of the height.
 */
@Composable
internal fun ParameterBuilderDialog(
    heading: String,
    searchHint: String,
    items: List<BuilderItem>,
    groups: List<BuilderGroup>,
    initial: List<String>,
    limit: Int,
    liveText: (String) -> String,
    presets: List<Pair<String, List<String>>>,
    matches: (BuilderItem, String) -> Boolean,
    onApply: (List<String>) -> Unit,
    onClose: () -> Unit,
    dense: Boolean = false,
) {
    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(dismissOnClickOutside = false, usePlatformDefaultWidth = false),
    ) {
        Surface(
            shape = RoundedCornerShape(20.dp),
            color = DesktopTheme.surfaceColor,
            modifier = Modifier
                .fillMaxWidth(0.94f)
                .fillMaxHeight(if (dense) 0.84f else 0.92f)
                .widthIn(max = if (dense) 700.dp else 1000.dp),
        ) {
            // Padding is 16 dp when dense and 24 dp otherwise, and the builder fills the rest of
            // the surface.
            Column(modifier = Modifier.padding(if (dense) 16.dp else 24.dp)) {
                parameterBuilder(
                    heading = heading,
                    items = items,
                    groups = groups,
                    initial = initial,
                    limit = limit,
                    liveText = liveText,
                    onApply = onApply,
                    onClose = onClose,
                    searchHint = searchHint,
                    presets = presets,
                    matches = matches,
                    modifier = Modifier.fillMaxSize(),
                    dense = dense,
                )
            }
        }
    }
}

/**
 * The middle list adds no gap between entries; parameterRow gives each row its own vertical
 * padding.
 */
private val ItemSpacing = 0.dp

/**
 * Holds the builder's state and wires the sections together. The pick starts from initial on first
 * composition only, because the remember has no key, so a later change to initial does not reset
 * it.
 */
@Composable
fun parameterBuilder(
    heading: String,
    searchHint: String,
    items: List<BuilderItem>,
    groups: List<BuilderGroup>,
    initial: List<String>,
    limit: Int,
    liveText: (String) -> String,
    presets: List<Pair<String, List<String>>>,
    matches: (BuilderItem, String) -> Boolean,
    onApply: (List<String>) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    dense: Boolean = false
) {
    // Kept as a MutableState object, not only as a delegate, so the Selected tab can read and
    // write this very same state through ParameterSection.
    val selection = remember { mutableStateOf(initial) }
    var selectedKeys by selection
    var searchText by remember { mutableStateOf("") }
    // Starts on the All pseudo-tab. The value is either a pseudo-tab key or a group key chosen in
    // the left column.
    var category by remember { mutableStateOf("\u0000all") }
    // Used by the footer to turn picked keys into titles; it is rebuilt only when items changes.
    val itemsByKey = remember(items) {
        items.associateBy { item -> item.key }
    }
    // Null while the search text is blank, otherwise the keys of the matching items
    val filteredKeys = remember(searchText, items) {
        // Whitespace-only text counts as blank, so the full list shows. Otherwise matches receives
        // the text untrimmed.
        val query = searchText.takeIf { value -> value.isNotBlank() }
        query?.let { value ->
            items.filter { item -> matches(item, value) }.map { item -> item.key }.toSet()
        }
    }
    // Recomputed on every composition from the current pick, and feeds the numbers in the left
    // column.
    val countByGroup = countByGroup(items, selectedKeys)
    // One list for the LazyColumn: each group's header (found by its title) before its items.
    val orderedItems = groupItems(items, groups, selectedKeys, category, filteredKeys)
        .flatMap { (title, list) -> listOfNotNull(groups.find { it.title == title }) + list }
    // Gives the count on each header in the middle list, e.g. 2 when two of a group's items are
    // picked. It counts over all items, not only those the search matched.
    fun groupSelectedCount(group: BuilderGroup, selected: Set<String>) = items.count { it.group == group.key && it.key in selected }
    val shape = RoundedCornerShape(16.dp)
    Box(modifier = modifier) {
        // The inner card takes 95% of the width and 80% of the height of the builder's area, and
        // clips its background to rounded corners.
        Column(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.8f)
                .clip(shape)
                .background(DesktopTheme.surfaceColor),
        ) {
            // The search field writes straight into searchText, which re-keys filteredKeys and so
            // refilters the middle list.
            header(
                heading,
                searchHint,
                onClose,
                searchText,
                { value -> searchText = value },
                dense
            )
            divider()
            Row(
                modifier = Modifier.weight(1f),
            ) {
                // Counts are keyed by group key, so the All and Selected entries show no number,
                // and a group with nothing picked shows nothing rather than 0.
                column(
                    categoryFilterGroups(groups),
                    category,
                    { next -> category = next },
                    countByGroup
                )
                verticalDivider()
                // The Selected tab lists the pick in its order, to reorder or remove.
                if (category == "\u0000selected") {
                    // The search does not apply on this tab. All items are passed under a null
                    // group only so the list can look up titles. The shared selection state lets
                    // removals and moves reach the footer.
                    SubtleScrollColumn(Modifier.weight(1f).padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        ParameterSection(mapOf(null to items), limit, selection)
                    }
                } else LazyColumn(
                    modifier = Modifier.weight(1f).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(ItemSpacing)
                ) {
                    // Keys from builderKey keep each row's composition tied to its item when the
                    // tab or search changes the list.
                    items(
                        items = orderedItems,
                        key = { any -> any.builderKey() }
                    ) { any ->
                        when (any) {
                            is BuilderGroup -> groupHeader(
                                any,
                                groupSelectedCount(any, selectedKeys.toSet())
                            )
                            is BuilderItem -> parameterRow(
                                any,
                                itemSelected(any, selectedKeys.toSet())
                            ) { itemKey ->
                                val selected = selectedKeys
                                // At the limit toggleItem returns the list unchanged, so ticking
                                // one more row has no effect; rows in this list are never
                                // disabled.
                                val next = toggleItem(selected, itemKey, limit)
                                selectedKeys = next
                            }
                        }
                    }
                }
                // Choosing a preset sets the category to the Selected pseudo-tab, so no preset
                // entry stays marked afterwards. A preset longer than the limit is cut, e.g. the
                // seven Fuel codes give the first four when the limit is 4.
                verticalDivider()
                // Presets get an empty count map. Choosing one replaces the selection with its
                // parameters and shows them on the Selected tab.
                column(
                    categoryFilterPresets(presets),
                    category,
                    { next -> presets.find { it.first == next }?.let { selectedKeys = it.second.take(limit) }; category = "\u0000selected" },
                    emptyMap<String, Int>()
                )
            }
            divider()
            // Clear empties the pick without leaving the current tab. Cancel and Close both call
            // onClose, so only Apply hands the pick out.
            footer(
                selectedKeys,
                limit,
                liveText,
                onClose,
                { selectedKeys = emptyList() },
                itemsByKey,
                presets,
                onApply
            )
        }
    }
}

/**
 * A 1 dp full-width rule; verticalDivider below is its full-height counterpart.
 */
@Composable
private fun divider() {
    Spacer(
        modifier = Modifier
            .fillMaxWidth()
            .height(1.dp)
            .background(DesktopTheme.secondaryVariantColor)
    )
}

@Composable
private fun verticalDivider() {
    Spacer(
        modifier = Modifier
            .fillMaxHeight()
            .width(1.dp)
            .background(DesktopTheme.secondaryVariantColor)
    )
}

/**
 * A pill-shaped text button kept to one line: RoundedCornerShape(50) rounds by 50 percent, so the
 * short sides become half circles.
 */
@Composable
private fun chip(
    title: String,
    onClick: () -> Unit
) {
    val verticalPadding = 6.dp
    val shape = RoundedCornerShape(50)
    Text(
        title,
        modifier = Modifier
            .background(DesktopTheme.secondaryColor, shape)
            .border(1.dp, DesktopTheme.secondaryVariantColor, shape)
            .clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = verticalPadding),
        color = DesktopTheme.onSurfaceColor,
        fontSize = 12.sp,
        maxLines = 1
    )
}

// Row for one builder item: a check box, the item's title and subtitle, and an
// optional live value on the right. Dense rows put title and subtitle on one line.
@Composable
private fun ItemRow(
    modifier: Modifier,
    item: BuilderItem,
    on: Boolean,
    enabled: Boolean,
    live: String?,
    dense: Boolean,
    onClick: () -> Unit
) {
    val shape = RoundedCornerShape(10.dp)
    // A picked row gets a tinted fill and a stronger border. Semantics report the picked state
    // with role Checkbox. When enabled is false, clicks are ignored and the title turns the
    // disabled colour.
    Row(
        modifier = modifier
            .heightIn(min = if (dense) 38.dp else 48.dp)
            .background(
                if (on) {
                    DesktopTheme.onPrimaryColor.copy(alpha = 0.1f)
                } else {
                    DesktopTheme.primaryVariantColor
                },
                shape
            )
            .border(
                1.dp,
                if (on) {
                    DesktopTheme.onPrimaryColor.copy(alpha = 0.65f)
                } else {
                    DesktopTheme.secondaryVariantColor
                },
                shape
            )
            .semantics { selected = on }
            .clickable(
                enabled = enabled,
                role = Role.Checkbox,
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = if (dense) 4.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 18 dp box shows a check mark only while the row is picked.
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(
                    if (on) DesktopTheme.onPrimaryColor.copy(alpha = 0.18f) else Color.Transparent,
                    RoundedCornerShape(5.dp)
                )
                .border(
                    1.dp,
                    if (on) DesktopTheme.onPrimaryColor else DesktopTheme.disabledColor,
                    RoundedCornerShape(5.dp)
                ),
            contentAlignment = Alignment.Center
        ) {
            if (on) {
                Text(
                    text = "\u2713",
                    color = DesktopTheme.onPrimaryColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
        // A blank subtitle is treated as missing
        val subtitle = item.subtitle?.takeIf { !it.isBlank() }
        // In dense mode the title stays one unwrapped line at least 96 dp wide, and the subtitle
        // takes the rest, cut with an ellipsis. A missing subtitle is drawn as empty text.
        if (dense) {
            Text(
                text = item.title,
                modifier = Modifier.widthIn(min = 96.dp),
                color = if (enabled) DesktopTheme.onSurfaceColor else DesktopTheme.disabledColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                softWrap = false,
                maxLines = 1
            )
            Text(
                text = subtitle ?: "",
                modifier = Modifier.weight(1f),
                color = DesktopTheme.secondaryColor,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1
            )
        } else {
            // Normal mode stacks a title of up to two lines over a one-line subtitle; the subtitle
            // line is left out when it is missing.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    color = if (enabled) DesktopTheme.onSurfaceColor else DesktopTheme.disabledColor,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.Normal,
                    lineHeight = 16.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2
                )
                subtitle?.let {
                    Text(
                        text = it,
                        color = DesktopTheme.secondaryColor,
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1
                    )
                }
            }
        }
        // A null live value leaves no text. Otherwise the value is drawn in TabularNumStyle, in
        // the item's own colour while enabled.
        live?.let {
            Text(
                text = it,
                color = if (enabled) item.color else DesktopTheme.disabledColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                style = TabularNumStyle
            )
        }
    }
}

/**
 * Lays out groups of item rows, one or two items per row, with a title line for each named group,
 * all reading and writing the caller's selection state. Each row's live text is displayKey of its
 * key, and showKey is passed to ItemRow as its dense flag.
 */
@Composable
private fun ShowParameterGroups(
    groups: List<Pair<String?, List<BuilderItem>>>,
    disabledKeys: Set<String>?,
    filter: MutableState<String>,
    twoColumns: Boolean,
    max: Int,
    displayKey: (String) -> String,
    showKey: Boolean,
    selected: MutableState<List<String>>
) {
    // Shown when no group has any item left
    val allEmpty = groups.all { it.second.isEmpty() }
    if (allEmpty) {
        val filterValue = readFilter(filter)
        // Shows "Nothing selected" only when filter holds the Selected pseudo-tab and disabledKeys
        // is null, and "Nothing found" otherwise. An empty groups list also counts as all empty.
        val message = when {
            filterValue == "\u0000selected" && disabledKeys == null -> localize("Ничего не выбрано", "Nothing selected")
            else -> localize("Ничего не найдено", "Nothing found")
        }
        Text(
            text = message,
            color = DesktopTheme.onBackgroundColor,
            fontSize = 13.sp
        )
    }

    for ((groupName, items) in groups) {
        if (groupName != null) {
            Text(
                text = groupName,
                modifier = Modifier.padding(top = 6.dp),
                color = DesktopTheme.onBackgroundColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Medium
            )
        }
        // When twoColumns is set, items are split into rows of two, so five items give rows of 2,
        // 2 and 1.
        items.chunked(if (twoColumns) 2 else 1).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { item ->
                    val isChecked = item.key in readStringList(selected)
                    // A row stays enabled while it is picked, so it can always be unticked, or
                    // while the pick is below max; at the limit, unpicked rows are disabled. The
                    // click handler is remembered per max and item, so it keeps the same identity
                    // across recompositions.
                    ItemRow(
                        Modifier.weight(1f),
                        item,
                        isChecked,
                        isChecked || readStringList(selected).size < max,
                        displayKey(item.key),
                        showKey,
                        remember(max, item) { { toggleOption(item, max, selected) } }
                    )
                }
                // Pads a short row with empty cells so every cell keeps the same width
                val filled = row.size
                // For example, a last row holding one item with two columns leaves remaining 1; a
                // single column always gives 0.
                val remaining = (if (twoColumns) 2 else 1) - filled
                for (i in 0 until remaining) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

/**
 * Adds or removes the item's key under the same limit rule as toggleItem.
 */
private fun toggleOption(item: BuilderItem, max: Int, selected: MutableState<List<String>>) {
    toggleListItem(max, selected, item.key)
}

// Writes the moved list back only when moveItem returns one
private fun searchParameters(selected: MutableState<List<String>>, key: String, index: Int) {
    // Here index is the row count from the drag in SelectedParameterList, passed to moveItem as it
    // is.
    val reordered = CardOrder.moveItem(readStringList(selected), key, index) ?: return
    writeStringList(selected, reordered)
}

/**
 * Shows the pick as a reorderable list, with a hint while it is empty. Moves and removals are
 * written into the shared selected state, so the caller sees them on its next recomposition.
 */
@Composable
private fun ParameterSection(
    groups: Map<String?, List<BuilderItem>>,
    max: Int,
    selected: MutableState<List<String>>
) {
    if (readStringList(selected).isEmpty()) {
        Text(
            text = localize("Отметьте параметры в центре.", "Tick parameters in the middle."),
            color = DesktopTheme.onBackgroundColor,
            fontSize = 13.sp
        )
    }
    val selectedKeys = readStringList(selected)
    // The handler captures only the state object, so it is remembered once. The current list is
    // read when the handler runs.
    val onMove = remember { { key: String, index: Int -> searchParameters(selected, key, index) } }
    fun toggle(key: String) = toggleListItem(max, selected, key)
    // Remembered again when max changes. The keys shown here are all in the pick, so toggling one
    // always removes it.
    val onToggle = remember(max) { ::toggle }
    SelectedParameterList(selectedKeys, groups, onMove, onToggle)
}

/**
 * Replaces the pick with the first count keys of group: count 3 on [a, b, c, d] gives [a, b, c].
 * Zero clears the pick, and a negative count makes take throw.
 */
private fun selectFirstN(group: List<String>, count: Int, selected: MutableState<List<String>>) {
    val trimmed = group.take(count)
    writeStringList(selected, trimmed)
}

private fun clearSelection(selected: MutableState<List<String>>) {
    writeStringList(selected, emptyList())
}

/**
 * Reads the state at call time, so onChanged gets the pick as it is now.
 */
private fun notifySelection(onChanged: (List<String>) -> Unit, selected: MutableState<List<String>>) {
    onChanged(readStringList(selected))
}

private fun readFilter(filter: MutableState<String>): String = filter.value

private fun readStringList(selected: MutableState<List<String>>): List<String> = selected.value

/**
 * Assigning the state's value makes composables that read it recompose.
 */
private fun writeStringList(selected: MutableState<List<String>>, value: List<String>) {
    selected.value = value
}

/**
 * Reads, toggles and writes in one step. Both toggleOption and ParameterSection's toggle go
 * through here, with max as the limit.
 */
private fun toggleListItem(max: Int, selected: MutableState<List<String>>, key: String) {
    writeStringList(selected, toggleItem(readStringList(selected), key, max))
}

/** Headers and items share the LazyColumn, so their keys are kept apart by a prefix. */
private fun Any.builderKey(): String = when (this) {
    is BuilderGroup -> "group:$key"
    is BuilderItem -> "item:$key"
    else -> toString()
}

private fun itemSelected(item: BuilderItem, selected: Set<String>): Boolean = item.key in selected

/** The left column: every parameter, the pick so far, then each group. */
private fun categoryFilterGroups(groups: List<BuilderGroup>): List<BuilderGroup> =
    listOf(
        BuilderGroup("\u0000all", localize("Все", "All")),
        BuilderGroup("\u0000selected", localize("Выбранные", "Selected")),
    ) + groups

/** The right column: one entry per preset, keyed by its title. */
private fun categoryFilterPresets(presets: List<Pair<String, List<String>>>): List<BuilderGroup> =
    presets.map { (title, _) -> BuilderGroup(title, title) }

// The heading, the search field and the close button.
@Composable
private fun header(
    heading: String,
    searchHint: String,
    onClose: () -> Unit,
    searchText: String,
    onSearch: (String) -> Unit,
    dense: Boolean
) {
    // The heading sits at its natural width on the left, the search field fills the middle and
    // Close is on the right. Dense mode uses smaller padding and heading text.
    Row(
        modifier = Modifier.fillMaxWidth().padding(if (dense) 10.dp else 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(heading, color = DesktopTheme.onSurfaceColor, fontSize = if (dense) 15.sp else 18.sp, fontWeight = FontWeight.SemiBold)
        OutlinedTextField(
            value = searchText,
            onValueChange = onSearch,
            modifier = Modifier.weight(1f),
            placeholder = { Text(searchHint) },
            singleLine = true,
            colors = accountTextFieldColors()
        )
        chip(localize("Закрыть", "Close"), onClose)
    }
}

// A side column of entries; the entry whose key is the current category is marked.
@Composable
private fun column(
    entries: List<BuilderGroup>,
    category: String,
    onSelect: (String) -> Unit,
    counts: Map<String, Int>
) {
    // The column is fixed at 200 dp wide and scrolls on its own. A click reports the entry's key:
    // a group or pseudo-tab key in the left column, a preset title in the right one.
    SubtleScrollColumn(
        modifier = Modifier.width(200.dp).fillMaxHeight().padding(8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // The count shows as plain text, e.g. 2 when the map holds 2 for that key; a key missing
        // from the map gives an empty string.
        entries.forEach { entry ->
            GroupEntry(entry.title, counts[entry.key]?.toString().orEmpty(), entry.key == category) { onSelect(entry.key) }
        }
    }
}

/**
 * The title may wrap to two lines and the count sits on the right. The marked entry gets a tinted
 * fill, and its state is announced as Selected or Not selected.
 */
@Composable
private fun GroupEntry(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(if (selected) DesktopTheme.onPrimaryColor.copy(alpha = 0.12f) else Color.Transparent)
            .semantics { stateDescription = if (selected) localize("Выбран", "Selected") else localize("Не выбран", "Not selected") }
            .clickable(role = Role.Tab, onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 7.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, Modifier.weight(1f), color = DesktopTheme.onSurfaceColor, fontSize = 13.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(subtitle, color = DesktopTheme.onErrorColor, fontSize = 12.sp)
    }
}

@Composable
private fun groupHeader(group: BuilderGroup, count: Int) {
    Row(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(group.title, color = DesktopTheme.onBackgroundColor, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        // The badge is left out for a group with no picked items.
        if (count > 0) CountBadge(count.toString())
    }
}

@Composable
private fun parameterRow(item: BuilderItem, selected: Boolean, onToggle: (String) -> Unit) {
    // Always enabled, with no live value and in normal layout. The 3 dp vertical padding is the
    // only spacing between rows.
    ItemRow(Modifier.fillMaxWidth().padding(vertical = 3.dp), item, selected, true, null, false) { onToggle(item.key) }
}

// The count against the limit, the pick with its live values, and the clear, close and apply actions.
@Composable
private fun footer(
    selectedKeys: List<String>,
    limit: Int,
    liveText: (String) -> String,
    onClose: () -> Unit,
    onClear: () -> Unit,
    itemsByKey: Map<String, BuilderItem>,
    presets: List<Pair<String, List<String>>>,
    onApply: (List<String>) -> Unit
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Shows the pick's size against the limit, e.g. 3 / 8.
        CountBadge("${selectedKeys.size} / $limit")
        // Each key becomes its item's title, or the key itself when no item has it, followed by
        // its live text. Blank parts are dropped, so a key with blank live text shows only its
        // title, and entries are joined by a middle dot.
        Text(
            selectedKeys.joinToString(" · ") { key ->
                listOf(itemsByKey[key]?.title ?: key, liveText(key)).filter { it.isNotBlank() }.joinToString(" ")
            },
            modifier = Modifier.weight(1f),
            color = DesktopTheme.onErrorColor,
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        chip(localize("Очистить", "Clear"), onClear)
        chip(localize("Отмена", "Cancel"), onClose)
        // This button calls only onApply, with the pick in its current order; it does not call
        // onClose.
        PowerButton(localize("Применить", "Apply"), primary = true, height = 36.dp) { onApply(selectedKeys) }
    }
}

/**
 * The pick in its order: each row is dragged up or down by its handle to move it (whole rows, via
 * [onMove] with the number of rows moved), and ✕ removes it through [onToggle].
 */
@Composable
private fun SelectedParameterList(
    selectedKeys: List<String>,
    groups: Map<String?, List<BuilderItem>>,
    onMove: (String, Int) -> Unit,
    onToggle: (String) -> Unit
) {
    // The title lookup covers every item in every group and is rebuilt when groups changes; a key
    // with no item shows the key itself.
    val itemsByKey = remember(groups) { groups.values.flatten().associateBy { it.key } }
    // Drag distance per row in pixels: 44 dp at density 2 is 88 px.
    val rowHeight = with(LocalDensity.current) { 44.dp.toPx() }
    selectedKeys.forEach { itemKey ->
        key(itemKey) {
            var offset by remember { mutableStateOf(0f) }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(40.dp)
                    .offset { IntOffset(0, offset.roundToInt()) }
                    .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(10.dp))
                    .padding(horizontal = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    "⋮⋮",
                    modifier = Modifier
                        .semantics { contentDescription = localize("Перетащить", "Drag") }
                        .pointerInput(itemKey) {
                            // The row follows the pointer through offset during the drag. On
                            // release the offset is turned into whole rows and reported: 100 px
                            // down with rowHeight 44 px gives about 2.27, rounded to 2, and −70 px
                            // gives −2. The offset then goes back to zero, and a cancelled drag
                            // only resets it. Each move is marked consumed, so handlers that check
                            // for that, such as scrolling, skip it.
                            detectDragGestures(
                                onDragEnd = { onMove(itemKey, (offset / rowHeight).roundToInt()); offset = 0f },
                                onDragCancel = { offset = 0f },
                            ) { change, drag -> change.consume(); offset += drag.y }
                        },
                    color = DesktopTheme.disabledColor
                )
                Text(itemsByKey[itemKey]?.title ?: itemKey, Modifier.weight(1f), color = DesktopTheme.onSurfaceColor, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // ✕ calls onToggle with a key that is already in the pick, so toggleItem removes
                // it.
                Text(
                    "✕",
                    modifier = Modifier
                        .semantics { contentDescription = localize("Убрать из набора", "Remove from the set") }
                        .clickable(role = Role.Button) { onToggle(itemKey) }
                        .padding(4.dp),
                    color = DesktopTheme.onErrorColor
                )
            }
        }
    }
}
