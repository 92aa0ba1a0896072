/*
 * Draws the TP2.0 (KWP2000) part of the manufacturer Live Data page and adapts probe results for
 * the group builder. ManufacturerLiveData collects the controller's source, connection and
 * recording flows and shows the source switch. For the TP20 source it adds Tp20LiveStrip, which
 * shows the status and rate lines, and Tp20LiveContent, which shows the standard-parameter tiles
 * and one GroupCard per selected group. Each card runs its fields through filterFields, then
 * GroupCardBody picks a ROW, TABLE or LIST body from the card settings and the measured width, and
 * FieldCell draws each field. Tile and card clicks pass through toggleSelection to the caller's
 * callback. Removing groups, choosing the protocol and toggling hidden fields are written to the
 * DiagnosticController. toSections separately turns a probe into builder items and 32-number
 * sections.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.bridge.ProtocolType
import com.talvitia.desktop.cache.AlertState
import com.talvitia.desktop.cache.CardLayout
import com.talvitia.desktop.cache.ElementKind
import com.talvitia.desktop.cache.Highlight
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.cache2.FieldLabels
import com.talvitia.desktop.cache2.KwpNames
import com.talvitia.desktop.cache2.PidDecoder
import com.talvitia.desktop.cache2.Tp20Field
import com.talvitia.desktop.cache2.Tp20Group
import com.talvitia.desktop.cache2.Tp20ProbeData
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.LiveRange
import com.talvitia.desktop.session.NumberText
import com.talvitia.desktop.session.ParameterCatalog
import com.talvitia.desktop.session.ProtocolKind
import com.talvitia.desktop.session.Tp20Snapshot
import com.talvitia.desktop.theme.DesktopTheme
import kotlin.math.roundToInt

/** Below these widths a group card falls back from the ROW and TABLE layouts. */
private val RowMinWidth = 480.dp
/**
 * Also the minimum column width of the group grid. GroupCardBody compares against this value minus
 * 24.dp, which equals the card's 12.dp horizontal padding on both sides.
 */
private val TableMinWidth = 260.dp

/** The group-number sections of the parameter builder: 001–032, 033–064 … 225–255. */
private val byteRanges: List<IntRange> = (1..255).chunked(32).map { it.first()..it.last() }

/**
 * Pill-style radio row with one entry per ProtocolType. The pill matching the simulator's current
 * protocol is tinted and cannot be clicked. Clicking any other pill writes that option into the
 * session through updateSession, and the next simulationChanges emission re-reads it.
 */
@Composable
fun SimulatedVagProtocolChoice(
    session: DiagnosticController,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // simulationChanges is collected only to act as the remember key below, so a change to it
    // recomposes this row and re-reads the protocol from the simulator.
    val simulationChanges by session.simulationChanges.collectAsState()
    // Re-read the configured protocol whenever the observed value changes
    val protocol = remember(simulationChanges) { session.simContext.protocol }
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            localize("Протокол VAG", "VAG protocol"),
            color = DesktopTheme.onErrorColor,
            fontSize = 11.sp,
        )
        ProtocolType.entries.forEach { option ->
            val chosen = option == protocol
            val shape = RoundedCornerShape(50)
            // Every entry other than UDS is labelled "TP2.0".
            val mark = if (option == ProtocolType.UDS) "UDS" else "TP2.0"
            // The pill is clickable only while enabled is true and it is not already chosen, so
            // clicking the active protocol again does nothing.
            Text(
                mark,
                modifier = Modifier
                    .background(
                        if (chosen) DesktopTheme.successColor.copy(alpha = 0.18f) else Color.White,
                        shape,
                    )
                    .border(
                        1.dp,
                        if (chosen) DesktopTheme.successColor else DesktopTheme.borderColor,
                        shape,
                    )
                    .clickable(enabled = enabled && !chosen, role = Role.RadioButton) { session.updateSession { it.protocol = option } }
                    .padding(horizontal = 10.dp, vertical = 3.dp),
                color = if (chosen) DesktopTheme.onSurfaceColor else DesktopTheme.onErrorColor,
                fontSize = 11.sp,
                fontWeight = if (chosen) FontWeight.Medium else FontWeight.Light,
            )
        }
    }
}

/**
 * Passes the protocol, which may be null, straight to the controller's setProtocol.
 */
private fun bindTarget(tp20Controller: DiagnosticController, protocol: ProtocolType?) {
    tp20Controller.setProtocol(protocol)
}

/**
 * Header and status lines for a TP2.0 snapshot. Nothing is drawn while the snapshot has no data.
 * The second line shows live rate figures while polling and otherwise shows a fixed explanation;
 * both end with the adapter mode.
 */
@Composable
fun Tp20LiveStrip(
    snapshot: Tp20Snapshot,
    polling: Boolean,
    adapterCan: Boolean,
    modifier: Modifier = Modifier,
) {
    val report = snapshot.data ?: return
    Column(
        modifier = modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        val groups = report.groups.size
        // A blank ecuPart gives an empty suffix. A non-blank one appends " · ECU " followed by the
        // part to the header.
        val ecuPart = report.ecuPart.takeIf { it.isNotBlank() }?.let {
            localize(" · блок $it", " · ECU $it")
        } ?: ""
        Text(
            localize("VAG TP2.0 · KWP2000 · групп найдено $groups", "VAG TP2.0 · KWP2000 · groups found $groups") + ecuPart,
            color = DesktopTheme.onSurfaceColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
        )
        val rate = snapshot.rate
        // adapterCan only changes the wording, choosing between the CAN and ISO15765 descriptions.
        val adapter = if (adapterCan) {
            localize("адаптер: CAN (TP2.0)", "adapter: CAN (TP2.0)")
        } else {
            localize("адаптер: ISO15765 (OBD-II)", "adapter: ISO15765 (OBD-II)")
        }
        // Rate figures need both polling and a non-null rate. For example, cyclesPerSecond 2.345
        // prints as "2.3" and msPerGroup 71.6 prints as "72". readsPerCycle is printed as it is.
        val rateLine = if (polling && rate != null) {
            val hz = "%.1f".format(rate.cyclesPerSecond)
            val perCycle = rate.readsPerCycle
            val ms = "%.0f".format(rate.msPerGroup)
            localize(
                "$hz циклов/с · $perCycle чтений за цикл · $ms мс на группу · $adapter",
                "$hz cycles/s · $perCycle reads per cycle · $ms ms per group · $adapter",
            )
        } else {
            localize(
                "До 6 групп одновременно; на время мониторинга адаптер переходит в режим CAN, после остановки — обратно в OBD-II. $adapter",
                "Up to 6 groups at once; while monitoring the adapter works in CAN mode, after stopping it returns to OBD-II. $adapter",
            )
        }
        Text(
            rateLine,
            color = DesktopTheme.onErrorColor,
            fontSize = 12.sp,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Turns a live value into display text. Null, NaN and infinite values all give "—". Key "0C", or
 * any key whose field has formula 1, is rounded to a whole number: 812.6 gives "813". Any other
 * value goes through NumberText.formatOneDecimal.
 */
fun formatLiveValue(key: String, value: Double?): String {
    if (value == null || !value.isFinite()) return "—"
    // Key "0C" and fields with formula 1 are shown rounded to whole numbers.
    if (key == "0C" || FieldLabels.findField(key)?.formula == 1) {
        return value.roundToInt().toString()
    }
    return NumberText.formatOneDecimal(value)
}

/**
 * Matches the exact unit text, so case and spelling matter. An empty or unlisted unit falls to
 * onErrorColor.
 */
private fun unitColor(unit: String): Color = when (unit) {
    "A", "V" -> DesktopTheme.borderColor
    "°C" -> DesktopTheme.onPrimaryColor
    "bar", "mbar" -> DesktopTheme.onBackgroundColor
    "mg/str", "g/s", "l/h" -> DesktopTheme.onSecondaryColor
    else -> DesktopTheme.onErrorColor
}

/**
 * Body of the TP2.0 source. It draws nothing until the tp20 snapshot has probe data. With no
 * groups selected it shows a hint. Otherwise it shows the tile grid, then the group grid, then a
 * note. Each grid sits in its own BoxWithConstraints so that it is sized from the measured
 * maxWidth.
 */
@Composable
fun Tp20LiveContent(
    session: DiagnosticController,
    live: Map<String, Double>,
    ranges: Map<String, LiveRange>,
    polling: Boolean,
    connected: Boolean,
    csvRecording: Boolean,
    alerts: Map<String, AlertState>,
    openCard: CardTarget?,
    onOpen: (CardTarget?) -> Unit,
) {
    // lastEcuId holds the tp20 snapshot state, and its data is the probe used for the tiles and
    // cards below.
    val lastEcuId by session.tp20.collectAsState()
    // selectedGroup is the list of group numbers the user picked. Its order sets the card order in
    // the grid.
    val selectedGroup by session.selectedGroups.collectAsState()
    val profile by session.cardLayout.collectAsState()
    // Read so that a change of the parameters recomposes this screen.
    session.tp20Labels.collectAsState().value

    // Nothing is shown until the catalogue is available.
    val group = lastEcuId.data ?: return

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // An empty selection shows only the hint box and skips both grids.
        if (selectedGroup.isEmpty()) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .background(DesktopTheme.surfaceColor, RoundedCornerShape(14.dp))
                    .padding(24.dp),
            ) {
                Text(
                    localize(
                        "Нажмите «Изменить группы» вверху — здесь появятся карточки групп с текущими значениями.",
                        "Press \"Edit groups\" above — group cards with current values will appear here.",
                    ),
                    color = DesktopTheme.disabledColor,
                    fontSize = 14.sp,
                    lineHeight = 20.sp,
                )
            }
        } else {
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Tiles appear only for the standard parameters the probe reports (rpm and speed).
                // They are sized by the card layout profile.
                Tp20FieldGroupView(
                    maxWidth, profile, group, polling, live, ranges, alerts, openCard, onOpen,
                )
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Cards appear for every selected group the probe contains. editable is the
                // connection flag and readOnly is the CSV recording flag, so the remove button
                // appears only while connected and not recording.
                Tp20FieldGridView(
                    maxWidth, group, profile, selectedGroup, session, polling, live, ranges, alerts,
                    openCard, onOpen, connected, csvRecording,
                )
            }
            Text(
                localize(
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
 * The manufacturer part of the Live Data page: the source switch (OBD-II, UDS, TP2.0), then the
 * strip of the chosen source and, for TP2.0, the group cards.
 */
@Composable
fun ManufacturerLiveData(
    controller: DiagnosticController,
    live: Map<String, Double>,
    alerts: Map<String, AlertState>,
    csvRecording: Boolean,
    openCard: CardTarget?,
    onOpen: (CardTarget?) -> Unit,
) {
    // canMode comes from the controller's recording flow and is passed to the strip as adapterCan.
    val source by controller.liveSource.collectAsState()
    val connection by controller.connectionState.collectAsState()
    val canMode by controller.recording.collectAsState()
    val connected = connection == ConnectionState.Connected
    // The source switch is always drawn, whatever the source. The when below adds only the content
    // of the chosen source.
    LiveSourceSwitch(controller, csvRecording)
    when (source) {
        ProtocolKind.BRAND -> BrandLiveStrip(controller.brandScan.collectAsState().value, polling = connected)
        ProtocolKind.TP20 -> {
            Tp20LiveStrip(controller.tp20.collectAsState().value, polling = connected, adapterCan = canMode)
            // The ranges map is empty here, so no tile or field gets a min/max line. connected is
            // passed both as polling and as the connected flag.
            Tp20LiveContent(controller, live, emptyMap(), connected, connected, csvRecording, alerts, openCard, onOpen)
        }
        // For the OBD source this function draws nothing beyond the switch.
        ProtocolKind.OBD -> Unit
    }
}

/** Grid of the live value tiles ("0C" when the probe has rpm, "0D" when it has speed) sized to the available width. */
@Composable
private fun Tp20FieldGroupView(
    maxWidth: Dp,
    layout: CardLayout,
    probe: Tp20ProbeData,
    showValues: Boolean,
    values: Map<String, Double>,
    ranges: Map<String, LiveRange>,
    alerts: Map<String, AlertState>,
    selected: CardTarget?,
    onSelect: (CardTarget?) -> Unit,
) {
    // Builds the list of tile keys. A probe with rpm but no speed gives ["0C"]. A probe with
    // neither gives an empty list, and then the grid is skipped entirely.
    val schemaNamesSupported =
        listOfNotNull(if (probe.rpm != null) "0C" else null, if (probe.speed != null) "0D" else null)
    val columns = computeColumns(maxWidth, 230.dp)
    if (schemaNamesSupported.isNotEmpty()) {
        // The span lambda is rebuilt only when the layout or the column count changes. Otherwise
        // the stored one is reused.
        val spanOf = remember(layout, columns) { { key: String -> resolveWidth(columns, layout, key) } }
        SizedGrid(schemaNamesSupported, columns, spanOf) { key, cell ->
            val value = if (showValues) values[key] else null
            val range = ranges[key]
            // A card with no saved settings falls back to the default settings.
            val settings = layout.cards[key] ?: LiveCardSettings.DEFAULT
            val alert = alerts[key]
            // A tile counts as selected when the open target's key matches, whatever the target
            // type.
            val isSelected = selected?.key == key
            // A new click handler is made when the key, onSelect or selected changes.
            val onClick = remember(key, onSelect, selected) { { emitSelection(key, onSelect, selected) } }
            liveValueTile(cell, key, value, range, settings, alert, isSelected, onClick)
        }
    }
}

/**
 * Column span of a tile. A key with no saved settings, or with settings that have no size, spans 1
 * column. Otherwise resolveSpan fits the saved size into the current column count.
 */
private fun resolveWidth(columns: Int, layout: CardLayout, key: String): Int =
    layout.cards[key]?.size?.let { resolveSpan(it, columns) } ?: 1

/**
 * Wraps the tile key as a CardTarget.Tile and toggles it against the current selection.
 */
private fun emitSelection(key: String, onSelect: (CardTarget?) -> Unit, selected: CardTarget?) {
    toggleSelection(onSelect, selected, CardTarget.Tile(key))
}

/** Selecting the already selected target clears the selection. */
private fun toggleSelection(onSelect: (CardTarget?) -> Unit, current: CardTarget?, target: CardTarget) {
    // The targets are compared with ==. For example, with Tile("0C") open, clicking Tile("0C")
    // passes null and closes it, while clicking Tile("0D") passes Tile("0D").
    onSelect(if (current == target) null else target)
}

/** One live value tile of a standard parameter the groups carry, for the card [key] laid out in [modifier]. */
@Composable
private fun liveValueTile(
    modifier: Modifier,
    key: String,
    value: Double?,
    range: LiveRange?,
    settings: LiveCardSettings,
    alert: AlertState?,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // Any alert state other than null and NORMAL counts as triggered. That switches the colours
    // and paints the value in the alert colour.
    val triggered = alert != null && alert != AlertState.NORMAL
    val colors = cardColors(settings, alert, triggered)
    // The unit comes from the catalogue's extra labels. A missing entry becomes "", which
    // formatValue receives and unitColor maps to its default colour.
    val unit = ParameterCatalog.activeExtraLabels[key].orEmpty()
    // The formatter is remembered per key, so the same lambda is passed to formatValue and to the
    // min/max line.
    val format = remember(key) { { v: Double? -> formatLiveValue(key, v) } }
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier
            .background(colors.background, shape)
            .border(if (selected) 1.5.dp else 1.dp, if (selected) DesktopTheme.primaryColor else colors.border, shape)
            .clickable(onClickLabel = localize("Настроить карточку", "Set up the card"), role = Role.Button, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // The title is taken from the first available of these: the user's title, the catalogue
        // label, then the raw key.
        Text(settings.title ?: ParameterCatalog.activeLabels[key] ?: key, color = colors.header, fontSize = 13.sp,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        // Value colour, in order of priority: the alert colour when triggered, then the user's
        // valueColor, then the colour of the unit.
        FitValue(formatValue(value, unit, settings, format),
            if (triggered) DesktopTheme.dividerColor else settings.valueColor?.toColorLong() ?: unitColor(unit),
            32, 16, Modifier.fillMaxWidth())
        // The min/max line needs the card's minMax flag and a recorded range. Without a range
        // nothing is drawn.
        if (settings.minMax && range != null) {
            Text(localize("мин ${format(range.min)} · макс ${format(range.max)}", "min ${format(range.min)} · max ${format(range.max)}"),
                color = DesktopTheme.disabledColor, fontSize = 12.sp)
        }
    }
}

/** Lays out the visible groups of the probe in a grid whose column count follows the available width. */
@Composable
private fun Tp20FieldGridView(
    maxWidth: Dp,
    probe: Tp20ProbeData,
    layout: CardLayout,
    visibleGroups: List<Int>,
    client: DiagnosticController,
    showRaw: Boolean,
    rawValues: Map<String, Double>,
    ranges: Map<String, LiveRange>,
    alerts: Map<String, AlertState>,
    selected: CardTarget?,
    onSelect: (CardTarget?) -> Unit,
    editable: Boolean,
    readOnly: Boolean,
) {
    // Group cards use at most 3 columns, with TableMinWidth as the width per column.
    val columns = computeColumns(maxWidth, TableMinWidth, maxCols = 3)
    // Selected numbers that the probe has no group for are dropped silently. The remaining cards
    // keep the selection order.
    val groups = visibleGroups.mapNotNull { probe.findGroup(it) }
    // The span function is rebuilt only when the layout or the column count changes.
    val span = remember(layout, columns) {
        { spanned: Tp20Group -> resolveRowWidth(columns, layout, spanned) }
    }
    SizedGrid(groups, columns, span) { group, modifier ->
        // One grid cell of the live view: the group's card, with a remove action while the list is
        // editable.
        // The click handler is reused across recompositions and rebuilt only when onSelect or selected
        // changes.
        val onGroupClick: (CardTarget) -> Unit = remember(onSelect, selected) {
            { target: CardTarget -> toggleSelection(onSelect, selected, target) }
        }
        // Removing a group is only offered while the list is editable and not read-only.
        val onRemove: (() -> Unit)? = if (editable && !readOnly) {
            // The lambda is keyed on the current visibleGroups list, so removal always subtracts
            // from the latest selection rather than a stale copy.
            remember(client, visibleGroups, group) { { removeRowValue(client, group, visibleGroups) } }
        } else {
            null
        }
        // Raw values are passed only when showRaw is set. Otherwise the map is empty, so every
        // field value reads as null and shows "—".
        GroupCard(
            modifier, client, group, layout.cards,
            if (showRaw) rawValues else emptyMap(), ranges, alerts, selected, onGroupClick, onRemove,
        )
    }
}

/**
 * Group cards look up their span by kwpName, the same key GroupCard uses for its settings. A group
 * with no saved size spans 1 column.
 */
private fun resolveRowWidth(columns: Int, layout: CardLayout, rowRange: Tp20Group): Int =
    layout.cards[rowRange.kwpName]?.size?.let { resolveSpan(it, columns) } ?: 1

/** Drops the group from the controller's selected groups. */
private fun removeRowValue(tp20Controller: DiagnosticController, rowRange: Tp20Group, selectedGroups: List<Int>) {
    // List minus element removes only the first occurrence of the group number, then hands the
    // shortened list to selectGroups.
    tp20Controller.selectGroups(selectedGroups - rowRange.number)
}

/** Shows or hides the fields the card's filter leaves out. */
private fun selectItem(session: DiagnosticController, group: Tp20Group) {
    // Flips showHidden on the group's card settings. GroupCard's "hidden" tag calls this to show
    // or hide the filtered fields.
    session.updateCardSettings(group.kwpName) { it.copy(showHidden = !it.showHidden) }
}

/**
 * Sets the accessibility description of the remove button from the localized pair, with the card
 * title inserted.
 */
private fun SemanticsPropertyReceiver.describeRemove(name: String) {
    contentDescription = localize(
        "\u0423\u0431\u0440\u0430\u0442\u044c \u00ab$name\u00bb",
        "Remove \"$name\"",
    )
}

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
    openCard: CardTarget?,
    onOpen: (CardTarget) -> Unit,
    onRemove: (() -> Unit)?,
) {
    // Group settings are keyed by kwpName, while field settings are keyed by the formatField key.
    // Both live in the same cards map.
    val card = cards[group.kwpName] ?: LiveCardSettings.DEFAULT
    val (shown, hiddenCount) = filterFields(group, card)
    // One settings/value key is made per visible field from the group number and field index.
    // Every per-field map below is looked up with it.
    val fieldKeys = shown.map { KwpNames.formatField(group.number, it.index) }
    // Only fields whose alert highlights the whole card raise the card's alarm.
    val alarm = fieldKeys.any { alerts[it] != null && alerts[it] != AlertState.NORMAL && cards[it]?.alert?.highlight == Highlight.CARD }
    // An alarm is passed to cardColors as FIRED, whatever the fields' actual states.
    val colors = cardColors(card, if (alarm) AlertState.FIRED else null, alarm)
    val open = openCard == CardTarget.Group(group.number)
    // Without a user title the card is labelled by its group number through
    // FieldLabels.formatGroup.
    val title = card.title ?: FieldLabels.formatGroup(group.number)
    // The border is thin (1.dp) only when the card has no custom colour, no alarm and is not open.
    // It turns primary-coloured while the card's settings are open.
    Column(
        modifier = modifier
            .background(colors.background, RoundedCornerShape(14.dp))
            .border(
                if (card.color == null && !alarm && !open) 1.dp else 1.5.dp,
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
                color = colors.header,
                fontSize = 15.sp,
                fontWeight = FontWeight.W500,
                lineHeight = 19.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The group-number tag appears only when a custom title hides the default group label.
            if (card.title != null) {
                CardTag(localize("гр. ", "gr. ") + KwpNames.padGroup(group.number))
            }
            // The tag also stays while showHidden is on, even though the count is then 0, so the
            // user can switch the extra fields back off.
            if (hiddenCount > 0 || card.showHidden) {
                CardTag(
                    text = if (card.showHidden) localize("скрыть лишнее", "hide extra") else localize("+$hiddenCount скрыто", "+$hiddenCount hidden"),
                    onClick = { selectItem(session, group) },
                )
            }
            // The ⋯ button always opens this group's target. It does not toggle, unlike tile and
            // field clicks.
            CardMenuButton(
                description = localize("Настроить группу «$title»", "Set up the \"$title\" group"),
                active = open,
                onClick = { onOpen(CardTarget.Group(group.number)) },
            )
            // The × button exists only when the grid supplied onRemove. Its semantics give screen
            // readers the card title.
            if (onRemove != null) {
                Box(
                    modifier = Modifier
                        .size(24.dp)
                        .clickable(role = Role.Button, onClick = onRemove)
                        .semantics { describeRemove(title) },
                    contentAlignment = Alignment.Center,
                ) {
                    Text("×", color = DesktopTheme.onErrorColor, fontSize = 18.sp)
                }
            }
        }
        // BoxWithConstraints supplies the inner width that GroupCardBody uses to pick its layout.
        BoxWithConstraints(Modifier.fillMaxWidth()) {
            GroupCardBody(card, shown, group, cards, values, ranges, alerts, openCard, onOpen)
        }
    }
}

/**
 * Lays out a group's visible fields in the layout chosen from the card settings and the width.
 * Every field goes through the local cell helper, which resolves its key, settings, value, range,
 * alert and click handler before drawing FieldCell.
 */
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
        // ROW needs the setting, at least 480.dp and more than one field. For example, ROW at
        // 400.dp falls back to TABLE, because 400 is at least 236. ROW with a single field also
        // becomes TABLE.
        groupSettings.layout == ElementKind.ROW && maxWidth >= RowMinWidth && fields.size > 1 -> ElementKind.ROW
        // Any setting other than LIST becomes TABLE when there are at least 236.dp (260 minus 24).
        // Narrower widths, or a LIST setting, give LIST.
        groupSettings.layout != ElementKind.LIST && maxWidth >= TableMinWidth - 24.dp -> ElementKind.TABLE
        else -> ElementKind.LIST
    }

    // Returns a composable lambda rather than drawing directly, so each layout branch calls it
    // with () inside its own row or column scope.
    fun cell(field: Tp20Field, modifier: Modifier): @Composable () -> Unit = {
        val key = KwpNames.formatField(group.number, field.index)
        val settings = settingsByKey[key] ?: LiveCardSettings.DEFAULT
        val value = valuesByKey[key]
        val range = rangeByKey[key]
        val minMax = groupSettings.minMax
        val alert = alertsByKey[key]
        val selected = selectedTarget?.key == key
        val compact = layout == ElementKind.LIST
        val onClick = remember(onSelect, key) { { onSelect(CardTarget.Field(key)) } }
        FieldCell(modifier, key, field, settings, value, range, minMax, alert, selected, compact, onClick)
    }

    when (layout) {
        ElementKind.TABLE -> {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                // TABLE pairs the fields into two-cell rows. For example, 5 fields give rows of 2,
                // 2 and 1, and the last row holds a single full-weight cell. Each row is keyed by
                // its field indices, so its state follows the fields when the filter changes.
                fields.chunked(2).forEach { row ->
                    key(row.map { it.index }) {
                        EqualHeightRow(row.map { 1f }, 6.dp) { index, modifier ->
                            cell(row[index], modifier)()
                        }
                    }
                }
            }
        }

        ElementKind.ROW -> {
            // ROW puts every field on one equal-height row, keyed by the full list of indices.
            key(fields.map { it.index }) {
                EqualHeightRow(fields.map { 1f }, 6.dp) { index, modifier ->
                    cell(fields[index], modifier)()
                }
            }
        }

        ElementKind.LIST -> {
            Column(verticalArrangement = Arrangement.spacedBy(2.dp)) {
                // LIST gives each field its own full-width compact row.
                fields.forEach { field ->
                    cell(field, Modifier.fillMaxWidth())()
                }
            }
        }
    }
}

/**
 * Draws one field of a group card, either as a compact horizontal row (list) or as a stacked tile.
 * It shows the title, the value or the ECU's text, the alert thresholds and the min/max line. Only
 * VALUE fields react to clicks.
 */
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
    val triggered = alert != null && alert != AlertState.NORMAL
    val alertSettings = settings.alert
    // A field with no alert settings behaves as if it highlights the whole cell.
    val highlight = alertSettings?.highlight ?: Highlight.CELL
    val isValue = field.kind == PidDecoder.Kind.VALUE
    // Without a user title, VALUE fields use the label built from the key. SERVICE and EMPTY
    // fields show their index as "service", and RAW fields show their index and formula number.
    val title = settings.title
        ?: when (field.kind) {
            PidDecoder.Kind.VALUE -> FieldLabels.formatLabel(key)
            PidDecoder.Kind.SERVICE, PidDecoder.Kind.EMPTY ->
                localize("Поле ${field.index} · служебное", "Field ${field.index} · service")
            PidDecoder.Kind.RAW ->
                localize("Поле ${field.index} · формула ${field.formula}", "Field ${field.index} · formula ${field.formula}")
        }
    // Non-VALUE fields always format a null value, so their number reads "—".
    val number = formatValue(if (isValue) value else null, field.unit, settings,
        remember(key) { { v: Double? -> formatLiveValue(key, v) } })
    // Colour priority: the alert colour when triggered, then the user's valueColor, then the
    // unit's colour for a present VALUE. A null value or a non-VALUE field gets onErrorColor.
    val numberColor = when {
        triggered -> DesktopTheme.dividerColor
        value != null && isValue -> settings.valueColor?.toColorLong()
            ?: unitColor(field.unit)
        else -> DesktopTheme.onErrorColor
    }
    // the whole cell is tinted unless the alert only highlights the value
    val cellHighlight = triggered && highlight != Highlight.VALUE
    val shape = RoundedCornerShape(10.dp)
    // The selection border wins over the alert border. Otherwise the border is transparent but
    // still 1.dp wide.
    val border = when {
        selected -> DesktopTheme.successColor
        cellHighlight -> DesktopTheme.dividerColor
        else -> Color.Transparent
    }
    // Clicks are disabled for every non-VALUE kind, so only value fields open their settings.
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
            a.above.takeIf { it.on }?.let { "▲ ${NumberText.formatOneDecimal(it.value)}" },
            a.below.takeIf { it.on }?.let { "▼ ${NumberText.formatOneDecimal(it.value)}" },
        ).joinToString(" ").takeIf { it.isNotEmpty() }?.let { localize("порог $it", "limit $it") }
    }
    // The min/max line needs the group's minMax flag, a VALUE field and a range. Only the first
    // variant of each formatted bound is used.
    val minMaxText = if (minMax && isValue && range != null) {
        val minT = formatValue(range.min, field.unit, settings,
            remember(key) { { v: Double? -> formatLiveValue(key, v) } }).variants.first()
        val maxT = formatValue(range.max, field.unit, settings,
            remember(key) { { v: Double? -> formatLiveValue(key, v) } }).variants.first()
        localize("мин $minT · макс $maxT", "min $minT · max $maxT")
    } else {
        null
    }
    // In the compact row the limit and min/max texts share one secondary line, joined by " · ".
    // That line is left out when both texts are absent.
    if (list) {
        Row(
            cellModifier.padding(horizontal = 10.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(title, color = DesktopTheme.onSurfaceColor.copy(alpha = 0.85f), fontSize = 13.sp,
                    lineHeight = 17.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
                listOfNotNull(limitText, minMaxText).joinToString(" · ").takeIf { it.isNotEmpty() }?.let {
                    Text(it, color = if (triggered) DesktopTheme.dividerColor else DesktopTheme.disabledColor,
                        fontSize = 12.sp, lineHeight = 15.sp)
                }
            }
            // Non-VALUE fields with text show the ECU's text in place of a number. Blank text
            // falls back to FitValue, which shows "—".
            if (!isValue && !field.text.isNullOrBlank()) {
                Text(field.text, modifier = Modifier.widthIn(max = 170.dp),
                    color = DesktopTheme.onSurfaceColor, fontSize = 14.sp,
                    overflow = TextOverflow.Ellipsis, maxLines = 2)
            } else {
                FitValue(number, numberColor, 24, 15, Modifier.widthIn(70.dp, 170.dp))
            }
        }
    } else {
        Column(
            cellModifier.padding(horizontal = 10.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(title, modifier = Modifier.heightIn(min = 30.dp),
                color = DesktopTheme.onSurfaceColor.copy(alpha = 0.85f), fontSize = 12.sp,
                lineHeight = 15.sp, overflow = TextOverflow.Ellipsis, maxLines = 2)
            // The stacked tile repeats the same text-or-number choice with larger sizes. Limit and
            // min/max then follow on separate lines.
            if (!isValue && !field.text.isNullOrBlank()) {
                Text(field.text, color = DesktopTheme.onSurfaceColor, fontSize = 15.sp,
                    lineHeight = 19.sp, overflow = TextOverflow.Ellipsis, maxLines = 3)
            } else {
                FitValue(number, numberColor, 28, 16, Modifier.fillMaxWidth())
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

/**
 * Returns the fields to show and how many of the group's fields are left out. With showHidden
 * nothing is left out, so the count is 0.
 */
private fun filterFields(group: Tp20Group, filter: LiveCardSettings): Pair<List<Tp20Field>, Int> {
    // With showHidden on, every field is returned and the count is 0.
    val all = group.fields
    if (filter.showHidden) return all to 0
    // Indices in hiddenFields are always dropped. hideEmpty drops only non-VALUE fields with a blank
    // text, and hideSpeeds drops only VALUE fields with formula 1 or 7 (engine speed, road speed).
    val visible = all.filter {
        // For example, take 4 fields where index 2 is in hiddenFields and one SERVICE field has
        // blank text, with hideEmpty on. That leaves 2 visible fields and a hidden count of 2.
        it.index !in filter.hiddenFields &&
            !(filter.hideEmpty && it.kind != PidDecoder.Kind.VALUE && it.text.isNullOrBlank()) &&
            !(filter.hideSpeeds && it.kind == PidDecoder.Kind.VALUE && (it.formula == 1 || it.formula == 7))
    }
    // The normal case is any field surviving the filter. The count is simply the group size minus
    // the visible size.
    if (visible.isNotEmpty()) {
        return visible to (all.size - visible.size)
    }

    // Everything was filtered out: fall back to the non-hidden VALUE fields, or to all fields.
    val fallback = all
        .filter { it.index !in filter.hiddenFields && it.kind == PidDecoder.Kind.VALUE }
        .ifEmpty { all }
    // Example: with hideSpeeds and hideEmpty on, a group of two speed fields (formula 1 and 7) and
    // one blank service field filters to nothing. The fallback then returns the two VALUE fields
    // with a count of 1. A group whose fields are all in hiddenFields falls back to all fields
    // with a count of 0.
    return fallback to (all.size - fallback.size)
}

/**
 * Adapts a TP2.0 probe result into BuilderItems (one per group, sorted by number) and
 * BuilderGroups (one per byte range that holds at least one item, labelled with its KWP bounds).
 */
fun Tp20ProbeData.toSections(): Pair<List<BuilderItem>, List<BuilderGroup>> {
    // Items follow group number order, whatever order the probe lists its groups in.
    val groups = this.groups.sortedBy { it.number }
    // The subtitle previews at most 4 VALUE fields that have a sample, joined by a middle dot. A
    // group with none gets a null subtitle rather than an empty one.
    val items =
        groups.map { group ->
            val fields = group.fields.filter { it.kind == PidDecoder.Kind.VALUE && it.sample != null }
            val subtitle =
                fields.take(4)
                    .joinToString(" \u00b7 ") { field -> describeCell(group, field) }
            // The item key is the group number as text. Its section key is the index of the
            // 32-number range that holds it.
            BuilderItem(
                key = group.number.toString(),
                title = FieldLabels.formatGroup(group.number),
                subtitle = subtitle.ifBlank { null },
                group = rangeIndexOf(group.number),
                color = DesktopTheme.onPrimaryColor,
            )
        }
    // Only ranges holding at least one item get a section. For example, group 40 falls in index 1
    // (33..64), and that section is titled from the padded bounds 33 and 64. Items keyed "-1", for
    // numbers outside 1..255, match no section.
    val groups2 =
        byteRanges.indices.filter { idx -> items.any { it.group == idx.toString() } }
            .map { idx ->
                BuilderGroup(
                    key = idx.toString(),
                    title = "${KwpNames.padGroup(byteRanges[idx].first)}\u2013" +
                        KwpNames.padGroup(byteRanges[idx].last),
                )
            }
    return Pair(items, groups2)
}

/** Index (as text) of the byte range holding [number], or "-1" when none does. */
private fun rangeIndexOf(number: Int): String = byteRanges.indexOfFirst { number in it }.toString()

// Label, formatted value and, if present, the unit of one field.
private fun describeCell(group: Tp20Group, field: Tp20Field): CharSequence {
    // Uses the same key format as the live cards, so the label and the rounding rules match the
    // live view.
    val key = KwpNames.formatField(group.number, field.index)
    val label = FieldLabels.formatLabel(key)
    val formatted = formatLiveValue(key, field.sample)
    // A blank unit adds nothing. Any other unit is appended after a single space, for example "…
    // 812 rpm".
    val unit = field.unit.takeIf { it.isNotBlank() }?.let { " $it" } ?: ""
    return "$label $formatted$unit"
}
