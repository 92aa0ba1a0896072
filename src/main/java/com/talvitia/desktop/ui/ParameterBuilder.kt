/*
 * Shows a modal parameter picker: ParameterBuilderDialog opens a Popup over a dimmed backdrop and
 * hosts ParameterBuilder, which splits the space into a 320 dp side panel and a document viewer.
 * The side panel holds a search field, a list of group filter rows and a right/left switch for
 * optional parameters. Its local state (groupFilter, optionalMode) decides which pdfParamRows and
 * which placement KeyedPdfViewer receives. Toggles from the viewer and the close button go
 * straight back to the caller through onParameterToggle and onClose, so the caller owns the
 * selection and passes it back in as selectedParameters. SelectionItemRow draws each row in the
 * side panel.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.MaterialTheme
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Popup
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Left and bottom inset of the optional-parameter controls at the foot of the side panel.
 */
private val panelInset = 4.dp

/**
 * Public entry point. It wraps the builder in a Popup whose dismiss request and the builder's
 * close button both call onClose, so the caller has one place to react to closing. All other
 * arguments pass through unchanged.
 */
@Composable
fun ParameterBuilderDialog(
    title: String,
    subtitle: String,
    items: List<BuilderItem>,
    groups: List<BuilderGroup>,
    pdfParamRows: List<BuilderParamRow>,
    pdfLayoutTotal: Int,
    onParameterToggle: (String) -> Unit,
    selectedParameters: List<String>,
    onParameterMove: (String, Int) -> Unit,
    onBuilderSortChange: (String) -> Unit,
    onClose: () -> Unit,
    enabled: Boolean = true,
) {
    Popup(onDismissRequest = onClose) {
        // Dimmed backdrop with the builder centered on top
        Box(
            Modifier
                .fillMaxSize()
                .background(Color.Black.copy(alpha = 0.55f))
                .padding(20.dp),
            contentAlignment = Alignment.Center,
        ) {
            // The size cap keeps the builder at most 1120 by 700 dp. fillMaxSize makes it fill
            // that box when the window is larger, and shrink inside the 20 dp padded backdrop when
            // it is smaller.
            ParameterBuilder(
                title = title,
                subtitle = subtitle,
                items = items,
                groups = groups,
                pdfParamRows = pdfParamRows,
                pdfLayoutTotal = pdfLayoutTotal,
                onParameterToggle = onParameterToggle,
                selectedParameters = selectedParameters,
                onParameterMove = onParameterMove,
                onBuilderSortChange = onBuilderSortChange,
                onClose = onClose,
                modifier = Modifier.widthIn(max = 1120.dp).heightIn(max = 700.dp).fillMaxSize(),
                enabled = enabled,
            )
        }
    }
}

/**
 * Lays out the side panel and the viewer and keeps three pieces of UI state local: the search
 * text, the active group filter and the optional-parameter placement. These survive recomposition
 * but are reset when the composable leaves the composition, for example when the dialog is closed
 * and reopened.
 */
@Composable
private fun ParameterBuilder(
    title: String,
    subtitle: String,
    items: List<BuilderItem>,
    groups: List<BuilderGroup>,
    pdfParamRows: List<BuilderParamRow>,
    pdfLayoutTotal: Int,
    onParameterToggle: (String) -> Unit,
    selectedParameters: List<String>,
    onParameterMove: (String, Int) -> Unit,
    onBuilderSortChange: (String) -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean,
) {
    // remember is keyed on selectedParameters, so this copy is reset whenever the caller passes a
    // new value. It feeds the "Selected" count and enabled state.
    var selected by remember(selectedParameters) { mutableStateOf(selectedParameters) }
    // Search text typed into the field at the top of the side panel; it starts empty.
    var filter by remember { mutableStateOf("") }
    var groupFilter by remember { mutableStateOf("\u0000all") }

    fun toggleParameter(number: String) {
        selected = toggledSelection(selected, number, pdfLayoutTotal)
    }

    // Placement of optional parameters in the viewer, held as the string "right" or "left". The
    // button and the switch below are its only writers.
    var optionalMode by remember { mutableStateOf("right") }
    // Number of viewer rows per group key, rebuilt on each recomposition; rows in groups A, A, B
    // give {A=2, B=1}. Groups missing from the map count as 0 below.
    val pdfParamCounts = pdfParamRows.groupingBy { it.group }.eachCount()

    Row(modifier.fillMaxHeight()) {
        // Fixed 320 dp side panel. The group list inside takes weight(1f), so the header and
        // search field stay at the top and the placement controls stay at the bottom.
        Column(
            Modifier
                .fillMaxHeight()
                .width(320.dp)
                .background(DesktopTheme.surfaceColor.copy(alpha = 0.55f)),
            verticalArrangement = Arrangement.spacedBy(9.dp),
        ) {
            Column(Modifier.padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = 4.dp)) {
                Text(title, color = DesktopTheme.onSurfaceColor, fontWeight = androidx.compose.ui.text.font.FontWeight.Black, maxLines = 1)
                Text(
                    subtitle,
                    color = DesktopTheme.onErrorColor,
                    style = androidx.compose.material.MaterialTheme.typography.caption,
                    maxLines = 1,
                )
            }
            DesktopSearchField(
                value = filter,
                onValueChange = { filter = it },
                placeholder = localize("Найти", "Search"),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp),
            )
            // Filter list: the two fixed rows, a divider, then the group rows.
            Column(
                modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                // This row always takes clicks. It shows as selected only while
                // groupFilter holds the "all" sentinel.
                SelectionItemRow(
                    title = localize("Все", "All"),
                    subtitle = items.size.toString(),
                    color = null,
                    selected = groupFilter == "\u0000all",
                    enabled = true,
                    onClick = { groupFilter = "\u0000all" },
                )
                // Subtitle and enabled state come from the local selected copy. With nothing
                // selected the row ignores clicks, though its colors still follow only
                // groupFilter.
                SelectionItemRow(
                    title = localize("Выбранные", "Selected"),
                    subtitle = selected.size.toString(),
                    color = null,
                    selected = groupFilter == "\u0000selected",
                    enabled = selected.isNotEmpty(),
                    onClick = { groupFilter = "\u0000selected" },
                )
                Spacer(Modifier.height(1.dp).fillMaxWidth().background(DesktopTheme.dividerColor))
                for (group in groups) {
                    // Items in this group; groups with no items get no row at all.
                    val count = items.count { it.group == group.key }
                    if (count > 0) {
                        // The subtitle reads viewer rows over items, so 2 rows for a group of 5
                        // items shows "2/5". A group with items but no viewer rows is listed but
                        // cannot be clicked. The marker color is the first matching item's color.
                        SelectionItemRow(
                            title = group.title,
                            subtitle = "${pdfParamCounts[group.key] ?: 0}/$count",
                            color = items.firstOrNull { it.group == group.key }?.color,
                            selected = groupFilter == group.key,
                            enabled = (pdfParamCounts[group.key] ?: 0) > 0,
                            onClick = { groupFilter = group.key },
                        )
                    }
                }
            }

            Column(Modifier.padding(start = panelInset, bottom = panelInset)) {
                // Sets the placement back to "right" and is tinted with the accent color while
                // that is the current mode, so it mirrors the switch's unchecked state.
                DesktopButton(
                    text = localize("Необязательные параметры", "Optional parameters"),
                    onClick = { optionalMode = "right" },
                    color = if (optionalMode == "right") accentColor.copy(alpha = 0.18f) else DesktopTheme.primaryVariantColor,
                    textColor = if (optionalMode == "right") accentColor else DesktopTheme.onSurfaceColor,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(36.dp),
                )
                Row(
                    Modifier.fillMaxWidth().height(32.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        localize("Справа", "Right"),
                        color = mutedTextColor,
                        style = MaterialTheme.typography.caption,
                        modifier = Modifier.width(72.dp),
                    )
                    // Checked means "left"; unchecking returns to "right", the same value the
                    // button above sets.
                    LocalizedSwitch(
                        checked = optionalMode == "left",
                        onCheckedChange = { optionalMode = if (it) "left" else "right" },
                    )
                    Text(
                        localize("Слева", "Left"),
                        color = mutedTextColor,
                        style = MaterialTheme.typography.caption,
                        modifier = Modifier.width(72.dp),
                    )
                }
            }
        }
        Column(Modifier.fillMaxSize().padding(start = 23.dp)) {
            KeyedPdfViewer(
                rows = pdfParamRows.filter { groupFilter.startsWith("\u0000") || it.group == groupFilter },
                layoutTotal = pdfLayoutTotal,
                selectedNumbers = selectedParameters,
                highlightNumbers = emptyList(),
                modifier = Modifier.fillMaxWidth().weight(1f),
                onParameterToggle = onParameterToggle,
                optionalPlacement = optionalMode,
            )
            // Right-aligned footer. The navigation-bar inset padding keeps the button clear of any
            // system bar inset the window reports.
            Row(
                Modifier
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .fillMaxWidth()
                    .padding(top = 0.dp),
                horizontalArrangement = Arrangement.End,
            ) {
                // Calls onClose directly, the same callback the Popup's dismiss uses, and nothing
                // is passed back through it. The semantics label repeats the visible text, and
                // unlimited maxLines lets a long localized label wrap instead of being cut to one
                // line.
                DesktopButton(
                    localize("Закрыть без изменений", "Close without changes"),
                    onClose,
                    variant = DesktopButtonVariant.Ghost,
                    height = 44.dp,
                    maxLines = Int.MAX_VALUE,
                    modifier = Modifier.semantics {
                        contentDescription = localize("Закрыть без изменений", "Close without changes")
                    },
                )
            }
        }
    }
}

/**
 * Adapts a BuilderItem to SelectionItemRow, using the item's name and description. When unselected
 * it passes a muted color, but SelectionItemRow uses color only for a selected marker, so an
 * unselected row still shows the faint accent marker.
 */
@Composable
private fun ParameterRow(
    item: BuilderItem,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    SelectionItemRow(
        title = item.name,
        subtitle = item.description,
        color = if (selected) item.color else mutedTextColor.copy(alpha = 0.74f),
        selected = selected,
        enabled = enabled,
        onClick = onClick,
    )
}

/**
 * Shared 58 dp row made of a round marker, a title and a subtitle. selected drives every color and
 * the check mark, while enabled only gates the click handler. A disabled row therefore looks the
 * same as an enabled one with the same selected value.
 */
@Composable
private fun SelectionItemRow(
    title: String,
    subtitle: String,
    color: androidx.compose.ui.graphics.Color?,
    selected: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(58.dp)
            .clip(DesktopTheme.mediumShape)
            .background(if (selected) accentColor.copy(alpha = 0.12f) else DesktopTheme.primaryVariantColor.copy(alpha = 0.72f))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // 22 dp marker. When selected, it fills with color, or with accentColor if color is null,
        // and shows a check; otherwise it is a faint accent circle.
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (selected) color ?: accentColor else accentColor.copy(alpha = 0.1f)),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) DesktopIcon(name = DesktopForm.Check, contentDescription = null, tint = onAccentColor, size = 16.dp)
        }
        // weight(1f) gives both texts all the width left after the marker. Each is limited to one
        // line, so long text is cut with an ellipsis instead of wrapping.
        Column(Modifier.weight(1f)) {
            Text(title, color = onSurfaceColor, fontWeight = androidx.compose.ui.text.font.FontWeight.Black, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
            Text(subtitle, color = mutedTextColor, style = MaterialTheme.typography.caption, maxLines = 1, overflow = androidx.compose.ui.text.style.TextOverflow.Ellipsis)
        }
    }
}
