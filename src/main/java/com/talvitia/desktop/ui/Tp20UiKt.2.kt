package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.cache.AlertState
import com.talvitia.desktop.cache.Highlight
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.cache2.FieldLabels
import com.talvitia.desktop.cache2.PidDecoder
import com.talvitia.desktop.cache2.Tp20Field
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.LiveRange
import com.talvitia.desktop.session.formatNumber
import com.talvitia.desktop.theme.DesktopTheme

@Composable
private fun FieldCell(
    modifier: Modifier,
    key: String,
    field: Tp20Field,
    settings: LiveCardSettings,
    value: Double?,
    range: LiveRange?,
    minMax: Boolean,
    alert: AlertState?,
    selected: Boolean,
    list: Boolean,
    onClick: () -> Unit,
) {
    // A null or NORMAL state counts as no alert.
    val triggered = alert != null && alert != AlertState.NORMAL
    val alertSettings = settings.alert
    // With no alert settings, a triggered alert tints the whole cell.
    val highlight = alertSettings?.highlight ?: Highlight.CELL
    val isValue = field.kind == PidDecoder.Kind.VALUE
    val title = settings.title
        ?: when (field.kind) {
            PidDecoder.Kind.VALUE -> FieldLabels.formatLabel(key)
            PidDecoder.Kind.SERVICE, PidDecoder.Kind.EMPTY ->
                localize("Поле ${field.index} · служебное", "Field ${field.index} · service")
            PidDecoder.Kind.RAW ->
                localize("Поле ${field.index} · формула ${field.formula}", "Field ${field.index} · formula ${field.formula}")
        }
    // Non-value fields always format null, so a stray value never shows for them. The formatter
    // lambda is remembered per key so recomposition reuses it.
    val number = formatValue(if (isValue) value else null, field.unit, settings,
        remember(key) { { v: Double -> key.formatLabel(v) } })
    // An alert turns the number red even for non-value fields. Without a value, the secondary
    // colour is used.
    val numberColor = when {
        triggered -> DesktopTheme.dividerColor
        value != null && isValue -> settings.valueColor?.toColorLong()
            ?: unitColor(field.unit)
        else -> DesktopTheme.onErrorColor
    }
    // the whole cell is tinted unless the alert only highlights the value
    val cellHighlight = triggered && highlight != Highlight.VALUE
    val shape = RoundedCornerShape(10.dp)
    // Selection outranks the alert, so a selected alerting cell shows the accent border but keeps
    // the red fill.
    val border = when {
        selected -> DesktopTheme.successColor
        cellHighlight -> DesktopTheme.dividerColor
        else -> Color.Transparent
    }
    // Only VALUE fields react to clicks. Service, empty and raw cells cannot be opened for setup.
    val cellModifier = modifier
        .background(
            if (cellHighlight) DesktopTheme.dividerColor.copy(alpha = 0.14f)
            else Color.White.copy(alpha = 0.035f),
            shape,
        )
        .border(1.dp, border, shape)
        .clickable(
            enabled = isValue,
            onClickLabel = localize("Настроить поле", "Set up the field"),
            role = Role.Button,
            onClick = onClick,
        )
    // enabled upper / lower thresholds of the alert
    val limitText = settings.alert?.takeIf { it.enabled }?.let { a ->
        listOfNotNull(
            a.above.takeIf { it.enabled }?.let { "▲ ${formatNumber(it.value)}" },
            a.below.takeIf { it.enabled }?.let { "▼ ${formatNumber(it.value)}" },
        ).joinToString(" ").takeIf { it.isNotEmpty() }?.let { localize("порог $it", "limit $it") }
    }
    // Min/max appears only when enabled, for VALUE fields with a known range. Each bound keeps
    // just the first of its formatted parts.
    val minMaxText = if (minMax && isValue && range != null) {
        val minT = formatValue(range.min, field.unit, settings,
            remember(key) { { v: Double -> key.formatLabel(v) } }).parts.first()
        val maxT = formatValue(range.max, field.unit, settings,
            remember(key) { { v: Double -> key.formatLabel(v) } }).parts.first()
        localize("мин $minT · макс $maxT", "min $minT · max $maxT")
    } else {
        null
    }
    if (list) {
        Row(
            cellModifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = DesktopTheme.onSurfaceColor.copy(alpha = 0.85f), fontSize = 13.sp,
                    lineHeight = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // The threshold and min/max texts share one line, joined by " · ", and the line is
                // dropped when both are null. In the list layout both turn red on alert, while in
                // the grid only the threshold text does.
                listOfNotNull(limitText, minMaxText).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = if (triggered) DesktopTheme.dividerColor else DesktopTheme.disabledColor,
                        fontSize = 12.sp, lineHeight = 15.sp)
                }
            }
            if (!isValue && !field.description.isNullOrBlank()) {
                Text(field.description, modifier = Modifier.widthIn(max = 170.dp),
                    color = DesktopTheme.onSurfaceColor, fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2)
            } else {
                ValueText(number, numberColor, 24, 15, Modifier.heightIn(70.dp, 170.dp))
            }
        }
    } else {
        Column(
            cellModifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // Thirty dp is two lines at the 15sp line height, so one-line titles keep the values
            // of neighbouring grid cells level.
            Text(title, modifier = Modifier.heightIn(min = 30.dp),
                color = DesktopTheme.onSurfaceColor.copy(alpha = 0.85f), fontSize = 12.sp,
                lineHeight = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // When there is no value, a non-value field shows its non-blank description in place
            // of the number. Otherwise the formatted number is shown, and it is built from null
            // for non-value fields.
            if (!isValue && !field.description.isNullOrBlank()) {
                Text(field.description, color = DesktopTheme.onSurfaceColor, fontSize = 15.sp,
                    lineHeight = 19.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
            } else {
                ValueText(number, numberColor, 28, 16, Modifier.fillMaxWidth())
            }
            limitText?.let {
                Text(it, color = if (triggered) DesktopTheme.dividerColor else DesktopTheme.disabledColor,
                    fontSize = 12.sp, lineHeight = 15.sp)
            }
            minMaxText?.let {
                Text(it, color = DesktopTheme.disabledColor, fontSize = 12.sp, lineHeight = 15.sp)
            }
        }
    }
}
