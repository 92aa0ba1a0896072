package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.cache.CardOrder
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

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

    // Group headers still render when allEmpty is true, so the message sits above headers with no
    // cards.
    for ((groupName, items) in groups) {
        if (groupName != null) {
            Text(
                text = groupName,
                modifier = Modifier.padding(top = 6.dp),
                color = DesktopTheme.onBackgroundColor,
                fontSize = 12.sp,
                fontWeight = FontWeight.Companion.e()
            )
        }
        items.chunked(if (twoColumns) 2 else 1).forEach { row ->
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                row.forEach { item ->
                    val isChecked = item.key in readStringList(selected)
                    SelectableItemCard(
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
                // With two columns and 5 items the last row holds 1 card, so one Spacer fills the
                // second cell.
                val remaining = (if (twoColumns) 2 else 1) - filled
                for (i in 0 until remaining) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

private fun toggleOption(item: BuilderItem, max: Int, selected: MutableState<List<String>>) {
    toggleListItem(max, selected, item.key)
}

// Writes the moved list back only when moveItem returns one
private fun searchParameters(selected: MutableState<List<String>>, key: String, index: Int) {
    val reordered = CardOrder.moveItem(readStringList(selected), key, index) ?: return
    writeStringList(selected, reordered)
}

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
    // Kept without keys because it reads selected only when called.
    val onMove = remember { { key: String, index: Int -> searchParameters(selected, key, index) } }
    fun toggle(key: String) = toggleListItem(max, selected, key)
    val onToggle = remember(max) { ::toggle }
    SelectedParameterList(selectedKeys, groups, onMove, onToggle)
}

private fun selectFirstN(group: List<String>, count: Int, selected: MutableState<List<String>>) {
    // This replaces the whole selection rather than adding to it. A group shorter than count gives
    // fewer keys, and count 0 clears it.
    val trimmed = group.take(count)
    writeStringList(selected, trimmed)
}

private fun clearSelection(selected: MutableState<List<String>>) {
    writeStringList(selected, emptyList())
}

private fun notifySelection(onChanged: (List<String>) -> Unit, selected: MutableState<List<String>>) {
    onChanged(readStringList(selected))
}
