package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.theme.DesktopTheme

private val ItemSpacing = 0.dp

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
    // initial is read only on first composition; later changes to it do not reset the selection.
    var selectedKeys by remember { mutableStateOf(initial) }
    var searchText by remember { mutableStateOf("") }
    // Both side columns read and set this one value, so choosing a preset replaces any group
    // choice and vice versa.
    var category by remember { mutableStateOf("\u0000all") }
    // With duplicate keys, associateBy keeps the last item.
    val itemsByKey = remember(items) {
        items.associateBy { item -> item.key }
    }
    // Null while the search text is blank, otherwise the keys of the matching items
    val filteredKeys = remember(searchText, items) {
        // Whitespace-only text counts as no search, so it shows every item instead of none.
        val query = searchText.takeIf { value -> value.isNotBlank() }
        query?.let { value ->
            items.filter { item -> matches(item, value) }.map { item -> item.key }.toSet()
        }
    }
    val countByGroup = countByGroup(items, selectedKeys)
    val orderedItems = groupItems(items, groups, selectedKeys, category, filteredKeys)
    val shape = RoundedCornerShape(16.dp)
    Box(modifier = modifier) {
        Column(
            modifier = Modifier
                .fillMaxWidth(0.95f)
                .fillMaxHeight(0.8f)
                .clip(shape)
                .background(DesktopTheme.surfaceColor),
        ) {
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
                column(
                    categoryFilterGroups(groups),
                    category,
                    { next -> category = next },
                    countByGroup
                )
                verticalDivider()
                LazyColumn(
                    modifier = Modifier.weight(1f).padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(ItemSpacing)
                ) {
                    // Groups and items share one list, so builderKey must be unique across both;
                    // LazyColumn rejects duplicate keys.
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
                                // selectedKeys is read when the click happens, so each toggle
                                // builds on the latest selection rather than on the value from
                                // composition.
                                val next = key(selected, itemKey, limit)
                                selectedKeys = next
                            }
                        }
                    }
                }
                verticalDivider()
                // Presets get an empty count map.
                column(
                    categoryFilterPresets(presets),
                    category,
                    { next -> category = next },
                    emptyMap<String, Int>()
                )
            }
            divider()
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

@Composable
private fun chip(
    title: String,
    onClick: () -> Unit
) {
    val verticalPadding = 6.dp
    // 50 is a percent of the smaller side, so the ends stay fully round at any text height.
    val shape = RoundedCornerShape(50)
    // clickable comes before padding, so the padded area is part of the click target.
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
