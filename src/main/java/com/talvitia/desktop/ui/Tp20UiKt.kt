package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.session.LiveRange
import com.talvitia.desktop.live.Tp20Session
import com.talvitia.desktop.live.formatValue
import com.talvitia.desktop.locale.localize as tr
import com.talvitia.desktop.protocol.tp20.FieldDef
import com.talvitia.desktop.protocol.tp20.FieldGroup
import com.talvitia.desktop.protocol.tp20.FieldRegistry
import com.talvitia.desktop.protocol.tp20.FieldSpec
import com.talvitia.desktop.settings.AlertRule
import com.talvitia.desktop.settings.FieldFilter
import com.talvitia.desktop.theme.DesktopTheme
import kotlin.math.roundToInt

private val cardPadding = 0.dp

fun formatLiveValue(key: String, value: Double?): String {
    // Null, NaN and infinities show a dash. This check must come before roundToInt, which throws
    // on NaN.
    if (value == null || !value.isFinite()) return "—"
    // Key "0C" and fields with formula 1 are shown rounded to whole numbers.
    if (key == "0C" || FieldRegistry.find(key)?.formula == 1) {
        // Halves round up, so 12.5 gives "13" and -12.5 gives "-12". Values beyond the Int range
        // clamp to its limits.
        return value.roundToInt().toString()
    }
    return formatValue(value)
}

/**
 * Units must match exactly, case included. Any other unit gets the neutral colour.
 */
private fun unitColor(unit: String): Color = when (unit) {
    "A", "V" -> DesktopTheme.borderColor
    "°C" -> DesktopTheme.onPrimaryColor
    "bar", "mbar" -> DesktopTheme.onBackgroundColor
    "mg/str", "g/s", "l/h" -> DesktopTheme.onSecondaryColor
    else -> DesktopTheme.onErrorColor
}

@Composable
fun Tp20LiveContent(
    session: Tp20Session,
    live: Map<String, Double>,
    ranges: Map<String, LiveRange>,
    polling: Boolean,
    connected: Boolean,
    csvRecording: Boolean,
    alerts: Map<String, AlertRule>,
    openCard: SettingsTarget?,
    onOpen: (SettingsTarget?) -> Unit,
) {
    val lastEcuId by session.ecuState.collectAsState()
    val selectedGroup by session.selectedGroups.collectAsState()
    val profile by session.profile.collectAsState()
    // Read so that a change of the parameters recomposes this screen.
    session.ecuParams.collectAsState().value

    // Nothing is shown until the catalogue is available.
    val group = lastEcuId.catalog ?: return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // With no groups selected, a hint is shown instead of the cards and the footer.
        if (selectedGroup.isEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(DesktopTheme.surfaceColor, RoundedCornerShape(14.dp))
                    .padding(24.dp),
            ) {
                Text(
                    tr(
                        "Нажмите «Изменить группы» вверху — здесь появятся карточки групп с текущими значениями.",
                        "Press \"Edit groups\" above — group cards with current values will appear here.",
                    ),
                    color = DesktopTheme.disabledColor,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
        } else {
            // Each view gets its own width measurement, so it can lay out for the space it has.
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                Tp20FieldGroupView(
                    maxWidth, profile, group, polling, live, ranges, alerts, openCard, onOpen,
                )
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                Tp20FieldGridView(
                    maxWidth, group, profile, selectedGroup, session, polling, live, ranges, alerts,
                    openCard, onOpen, connected, csvRecording,
                )
            }
            Text(
                tr(
                    "Блок не передаёт названия полей: подпись — по формуле поля. Нажмите на поле или на ⋯ группы, чтобы задать название, единицы, цвет и порог; оформление сохраняется для этой машины.",
                    "The ECU does not send field names: the label comes from the field's formula. Click a field or the group's ⋯ to set its name, units, colour and threshold; the look is kept for this car.",
                ),
                color = DesktopTheme.disabledColor,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Returns the fields to show and how many of the group's fields are left out. With showAll nothing
 * is left out, so the count is 0.
 */
private fun filterFields(group: FieldGroup, filter: FieldFilter): Pair<List<FieldDef>, Int> {
    val all = group.fields
    if (filter.showAll) return all to 0
    // Ids in hiddenIds are always dropped. hideUnlabeled drops only non-VALUE fields with a blank
    // label, and hideRawValues drops only VALUE fields with formula 1 or 7.
    val visible = all.filter {
        it.fieldId !in filter.hiddenIds &&
            !(filter.hideUnlabeled && it.kind != FieldSpec.Kind.VALUE && it.label.isNullOrBlank()) &&
            !(filter.hideRawValues && it.kind == FieldSpec.Kind.VALUE && (it.formula == 1 || it.formula == 7))
    }
    if (visible.isNotEmpty()) {
        return visible to (all.size - visible.size)
    }

    // Everything was filtered out: fall back to the non-hidden VALUE fields, or to all fields.
    val fallback = all
        .filter { it.fieldId !in filter.hiddenIds && it.kind == FieldSpec.Kind.VALUE }
        .ifEmpty { all }
    // The result is empty only when the group has no fields. If the fallback is every field, the
    // count is 0; otherwise it counts everything not shown.
    return fallback to (all.size - fallback.size)
}
