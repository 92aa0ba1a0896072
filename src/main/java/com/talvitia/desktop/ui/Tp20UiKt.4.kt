package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.cache.CardLayout
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.cache.LiveSnapshot
import com.talvitia.desktop.cache2.Tp20Field
import com.talvitia.desktop.cache2.Tp20Group
import com.talvitia.desktop.cache2.Tp20ProbeData
import com.talvitia.desktop.locale.localize as localized
import com.talvitia.desktop.session.DiagnosticController

private val cardPadding = 0.dp

private val byteRanges: List<IntRange> = emptyList()

/** One grid cell of the live view: the group's card, with a remove action while the list is editable. */
@Composable
private fun LiveGroupCell(
    client: DiagnosticController,
    showRaw: Boolean,
    rawValues: Map<Int, String>,
    labels: Map<Int, String>,
    units: Map<Int, String>,
    selected: SettingsTarget,
    onSelect: (SettingsTarget) -> Unit,
    editable: Boolean,
    readOnly: Boolean,
    visibleGroups: State<List<Int>>,
    readings: State<LiveSnapshot>,
    group: Tp20Group,
    modifier: Modifier,
) {
    // The click handler is reused across recompositions and rebuilt only when onSelect or selected
    // changes.
    val onGroupClick: (Tp20Group) -> Unit = remember(onSelect, selected) {
        { clicked: Tp20Group -> selectGroup(onSelect, clicked) }
    }
    // Removing a group is only offered while the list is editable and not read-only.
    val onRemove: (() -> Unit)? = if (editable && !readOnly) {
        // Keyed on client, visibleGroups and group, so a reused cell never removes a previously
        // shown group.
        remember(client, visibleGroups, group) { { removeGroup(client, group, visibleGroups) } }
    } else {
        // A null handler is what GroupCard receives when removal is not allowed.
        null
    }
    GroupCard(
        modifier, client, group, readings.value.values,
        if (showRaw) rawValues else emptyMap(), labels, units, selected, onGroupClick, onRemove,
    )
}

/** Lays out the visible groups of the probe in a grid whose column count follows the available width. */
@Composable
private fun BoxWithConstraintsScope.LiveGroupGrid(
    probe: Tp20ProbeData,
    readings: State<LiveSnapshot>,
    visibleGroups: State<List<Int>>,
    client: DiagnosticController,
    showRaw: Boolean,
    rawValues: Map<Int, String>,
    labels: Map<Int, String>,
    units: Map<Int, String>,
    selected: SettingsTarget,
    onSelect: (SettingsTarget) -> Unit,
    editable: Boolean,
    readOnly: Boolean,
) {
    val columns = gridColumns(maxWidth, cardPadding, maxColumns = 3)
    // Group ids in visibleGroups that the probe cannot resolve are dropped, so a stale id renders
    // no cell rather than failing.
    val groups = visibleGroups.value.mapNotNull { probe.groupAt(it) }
    // The span function is rebuilt only when the readings State object or the column count
    // changes; groupSpan receives the State itself, not a snapshot of its value.
    val span = remember(readings, columns) {
        { spanned: Tp20Group -> groupSpan(columns, readings, spanned) }
    }
    sizedGrid(groups, columns, span) { group, modifier ->
        LiveGroupCell(
            client, showRaw, rawValues, labels, units, selected, onSelect, editable, readOnly,
            visibleGroups, readings, group, modifier,
        )
    }
}

/** Card settings with the collapsed flag inverted. */
private fun withCollapsedToggled(settings: LiveCardSettings): LiveCardSettings =
    settings.copy(collapsed = !settings.collapsed)

private fun toggleCollapsed(client: DiagnosticController, group: Tp20Group) {
    // A transform is passed rather than a new value, so the flip applies to whatever settings
    // updateCardSettings hands it.
    client.updateCardSettings(group.settingsKey, ::withCollapsedToggled)
}

private fun selectGroup(onSelect: (SettingsTarget) -> Unit, group: Tp20Group) {
    onSelect(SettingsTarget.Group(group.id))
}

private fun SemanticsPropertyReceiver.describeRemove(name: String) {
    contentDescription = localized(
        "\u0423\u0431\u0440\u0430\u0442\u044c \u00ab$name\u00bb",
        "Remove \"$name\"",
    )
}

/** Renders the field at [index] of the group card, if there is one. */
@Composable
private fun GroupFieldSlot(
    fields: List<Tp20Field>,
    group: Tp20Group,
    values: Map<Int, String>,
    rawValues: Map<Int, String>,
    labels: Map<Int, String>,
    settings: LiveCardSettings,
    units: Map<Int, String>,
    selected: SettingsTarget,
    layout: CardLayout,
    onSelect: (SettingsTarget) -> Unit,
    index: Int,
    modifier: Modifier,
) {
    // An index past the end renders nothing, so callers may request more slots than there are
    // fields.
    val field = fields.getOrNull(index)
    if (field != null) {
        // fieldCell returns a composable, which is invoked at once.
        fieldCell(group, values, rawValues, labels, settings, units, selected, layout, onSelect, field, modifier)()
    }
}

/** Renders the field at [index] inside the nested row of the group card, if there is one. */
@Composable
private fun NestedGroupFieldSlot(
    fields: List<Tp20Field>,
    group: Tp20Group,
    values: Map<Int, String>,
    rawValues: Map<Int, String>,
    labels: Map<Int, String>,
    settings: LiveCardSettings,
    units: Map<Int, String>,
    selected: SettingsTarget,
    layout: CardLayout,
    onSelect: (SettingsTarget) -> Unit,
    index: Int,
    modifier: Modifier,
) {
    val field = fields.getOrNull(index)
    if (field != null) {
        fieldCell(group, values, rawValues, labels, settings, units, selected, layout, onSelect, field, modifier)()
    }
}
