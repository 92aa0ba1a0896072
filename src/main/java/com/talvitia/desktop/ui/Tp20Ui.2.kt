package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.cache.AlertState
import com.talvitia.desktop.cache.Highlight
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.cache2.FieldLabels
import com.talvitia.desktop.cache2.KwpNames
import com.talvitia.desktop.cache2.Tp20Group
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.LiveRange
import com.talvitia.desktop.theme.DesktopTheme

// Card for one group: a header row with the title, tags and controls, then the group's fields.
@Composable
private fun GroupCard(
    modifier: Modifier,
    session: DiagnosticController,
    group: Tp20Group,
    cards: Map<String, LiveCardSettings>,
    values: Map<String, Double>,
    ranges: Map<String, LiveRange>,
    alerts: Map<String, AlertState>,
    openCard: CardTarget,
    onOpen: (CardTarget) -> Unit,
    onRemove: (() -> Unit)?,
) {
    // A group with no saved settings renders with defaults.
    val card = cards[group.kwpName] ?: LiveCardSettings.default()
    val (shown, hiddenCount) = filterFields(group, card)
    // Alerts and per-field settings are looked up under these field keys, while the card's own
    // settings use the group's kwpName. Only shown fields count toward the alarm, so a hidden
    // field never raises it.
    val fieldKeys = shown.map { KwpNames.formatField(group.number, it.index) }
    // Only fields whose alert highlights the whole card raise the card's alarm.
    val alarm = fieldKeys.any { alerts[it] != null && alerts[it] != AlertState.NORMAL && cards[it]?.alert?.highlight == Highlight.CARD }
    // An alarmed card is coloured as FIRED, whatever the individual field states are; otherwise no
    // alert state is passed.
    val colors = cardColors(card, if (alarm) AlertState.FIRED else null, alarm)
    val open = openCard == CardTarget.GroupTarget(group.number)
    val title = card.title ?: FieldLabels.formatGroup(group.number)
    // The border thickens from 1dp to 1.5dp when the card has an accent, is alarmed or is open. An
    // open card always takes the primary border colour, even over an alarm.
    Column(
        modifier = modifier
            .background(colors.background, RoundedCornerShape(14.dp))
            .border(
                if (card.accent == null && !alarm && !open) 1.dp else 1.5.dp,
                if (open) DesktopTheme.primaryColor else colors.border,
                RoundedCornerShape(14.dp),
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                title,
                modifier = Modifier.weight(1f),
                color = colors.text,
                fontSize = 15.sp,
                fontWeight = FontWeight.W500,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // With a custom title, the group number would otherwise be lost from the header.
            if (card.title != null) {
                cardTag(localize("гр. ", "gr. ") + KwpNames.padGroup(group.number))
            }
            // The tag stays visible while hidden fields are shown, so the same tag can switch
            // back; its label flips between the two states.
            if (hiddenCount > 0 || card.showHidden) {
                cardTag(
                    label = if (card.showHidden) localize("скрыть лишнее", "hide extra") else localize("+$hiddenCount скрыто", "+$hiddenCount hidden"),
                    onClick = { selectItem(session, group) },
                )
            }
            cardMenuButton(
                label = localize("Настроить группу «$title»", "Set up the \"$title\" group"),
                active = open,
                onClick = { onOpen(CardTarget.GroupTarget(group.number)) },
            )
            // The remove control appears only when the caller supplies onRemove.
            if (onRemove != null) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(role = Role.Button, onClick = onRemove)
                        .semantics { addRemoveLabel(title, this) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("×", color = DesktopTheme.onErrorColor, fontSize = 18.sp)
                }
            }
        }
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            GroupFields(card, shown, group, cards, values, ranges, alerts, openCard, onOpen)
        }
    }
}
