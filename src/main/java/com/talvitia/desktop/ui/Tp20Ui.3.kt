package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.cache.AlertState
import com.talvitia.desktop.cache.ElementKind
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.cache2.FieldLabels
import com.talvitia.desktop.cache2.KwpNames
import com.talvitia.desktop.cache2.Tp20Field
import com.talvitia.desktop.cache2.Tp20Group
import com.talvitia.desktop.session.LiveRange

@Composable
private fun BoxWithConstraintsScope.GroupCardBody(
    groupSettings: LiveCardSettings,
    fields: List<Tp20Field>,
    group: Tp20Group,
    settingsByKey: Map<String, LiveCardSettings>,
    valuesByKey: Map<String, Double>,
    rangeByKey: Map<String, LiveRange>,
    alertsByKey: Map<String, AlertState>,
    selectedTarget: CardTarget?,
    onSelect: (CardTarget) -> Unit
) {
    // The configured layout falls back to a narrower one when the available width is too small.
    val layout = when {
        // ROW needs the ROW setting, enough width and at least two fields. Otherwise it falls
        // through, so a single field or a narrow ROW can still become TABLE.
        groupSettings.layout == ElementKind.ROW && maxWidth >= RowMinWidth && fields.size > 1 -> ElementKind.ROW
        // Any setting other than LIST qualifies for TABLE, with 24.dp of leeway below
        // TableMinWidth.
        groupSettings.layout != ElementKind.LIST && maxWidth >= TableMinWidth - 24.dp -> ElementKind.TABLE
        else -> ElementKind.LIST
    }

    // Missing settings fall back to defaults. Value, range and alert may be null. minMax comes
    // from the group, not the field.
    fun cell(field: Tp20Field, modifier: Modifier): @Composable () -> Unit = {
        val key = KwpNames.key(group.number, field.index)
        val settings = settingsByKey[key] ?: LiveCardSettings.default()
        val value = valuesByKey[key]
        val range = rangeByKey[key]
        val minMax = groupSettings.minMax
        val alert = alertsByKey[key]
        val selected = selectedTarget?.key == key
        val compact = layout == ElementKind.LIST
        val onClick = remember(onSelect, key) { { onSelect(CardTarget.FieldTarget(key)) } }
        FieldCell(modifier, key, field, settings, value, range, minMax, alert, selected, compact, onClick)
    }

    when (layout) {
        ElementKind.TABLE -> {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // Fields go in pairs, so an odd count leaves a last row holding one weight.
                fields.chunked(2).forEach { row ->
                    key(row.map { it.index }) {
                        equalHeightRow(row.map { 1f }, 6.dp) { index, modifier ->
                            cell(row[index], modifier)()
                        }
                    }
                }
            }
        }

        ElementKind.ROW -> {
            key(fields.map { it.index }) {
                equalHeightRow(fields.map { 1f }, 6.dp) { index, modifier ->
                    cell(fields[index], modifier)()
                }
            }
        }

        ElementKind.LIST -> {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                fields.forEach { field ->
                    cell(field, Modifier.fillMaxWidth())()
                }
            }
        }
    }
}

// Label, formatted value and, if present, the unit of one field.
private fun describeCell(group: Tp20Group, field: Tp20Field): CharSequence {
    val key = KwpNames.key(group.number, field.index)
    val label = FieldLabels.label(key)
    val formatted = formatValue(key, field.value)
    // A blank unit adds nothing, so no trailing space. "rpm" becomes " rpm".
    val unit = field.unit.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
    return "$label $formatted$unit"
}
