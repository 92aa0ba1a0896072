/*
 * Builds the live data page from the controller's state flows; connection, readings, discovery,
 * selections, card layout, alerts and settings each recompose it when they change. Local flags
 * decide which of three dialogs is open (search, parameter builder or card settings), and these
 * are drawn after the main column. The live source picks the data that flows through. The brand
 * scan supplies its own card list and offered parameters, TP2.0 turns the builder to measuring
 * groups with their own limit, and otherwise the OBD-II signals derived from the supported PIDs
 * are used. Choices made in the dialogs are handed to controller methods.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.cache.AlertState
import com.talvitia.desktop.cache.CardOrder
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.diagnostics.DiscoveryState
import com.talvitia.desktop.diagnostics.EnhancedSnapshot
import com.talvitia.desktop.diagnostics.PidCatalog2
import com.talvitia.desktop.diagnostics.VehicleSearchHistory
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.NumberText
import com.talvitia.desktop.session.ParameterCatalog
import com.talvitia.desktop.session.ProtocolKind
import com.talvitia.desktop.theme.DesktopTheme

/** How many parameters the live loop reads at once; a CSV records at most this many. */
private const val SELECTION_LIMIT = 35

/**
 * The Live Data page: the search chip and its dialog (start, stop, resume), "Edit groups" for the
 * parameter builder, the CSV record toggle with its hotkey tip, and a card per selected parameter
 * with its live value and alert.
 */
@Composable
fun DashboardPanel(controller: DiagnosticController, modifier: Modifier = Modifier) {
    val connection by controller.connectionState.collectAsState()
    val readings by controller.sensorReadings.collectAsState()
    val discovery by controller.discoveryProgress.collectAsState()
    val supported by controller.supportedPids.collectAsState()
    val selection by controller.liveDataPids.collectAsState()
    val recording by controller.running.collectAsState()
    val layout by controller.cardLayout.collectAsState()
    val alerts by controller.cardAlerts.collectAsState()
    val settings by controller.settingsStore.settings.collectAsState()
    val source by controller.liveSource.collectAsState()
    val brand by controller.brandScan.collectAsState()
    val brandCards by controller.brandSelection.collectAsState()
    val tp20 by controller.tp20.collectAsState()
    val groups by controller.selectedGroups.collectAsState()
    // Dialog flags are held in composition only, so they start closed whenever the page is
    // composed anew.
    var searchOpen by remember { mutableStateOf(false) }
    var builderOpen by remember { mutableStateOf(false) }
    var showUnavailable by remember { mutableStateOf(false) }
    // The card whose settings dialog is open, or null for none; both the grid cards and
    // ManufacturerLiveData set it.
    var cardTarget by remember { mutableStateOf<CardTarget?>(null) }
    val connected = connection == ConnectionState.Connected
    // Recomputed only when the supported PID set changes. Each PID is formatted as two hex digits
    // (12 becomes 0C), expanded into its group's signal keys, and the result is ordered by catalog
    // priority.
    val found = remember(supported) { supportedSignals(supported) }
    // A search still running when the link went down waits for the next connection.
    val progress = buildState(
        currentKeys = found,
        discovery = discovery,
        enhanced = EnhancedSnapshot(family = null),
        memory = controller.probeProfile?.searchHistory ?: VehicleSearchHistory(emptySet()),
        fromMemory = false,
        fullAvailable = !connected && discovery.state == DiscoveryState.RUNNING,
        liveHasRun = recording,
    )
    // With the brand source, the brand selection is shown as it is; otherwise CardOrder.mergeOrder
    // combines the stored card order with the live selection.
    val cards = if (source == ProtocolKind.BRAND) brandCards else CardOrder.mergeOrder(layout.order, selection.toList())
    // "Edit groups" edits the source shown: the OBD-II signals, the parameters the brand scan
    // confirmed, or the TP2.0 measuring groups.
    val offered = if (source == ProtocolKind.BRAND) brand.confirmed.toList() else found
    // Non-null only with the TP2.0 source. It then enables Edit groups even with nothing offered,
    // supplies the builder's items, sets the limit to six and routes Apply to selectGroups.
    val probe = tp20.data.takeIf { source == ProtocolKind.TP20 }

    Column(modifier.fillMaxSize().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            SearchChip(progress) { searchOpen = true }
            PowerButton(localize("Изменить группы", "Edit groups"), enabled = offered.isNotEmpty() || probe != null, height = 36.dp) { builderOpen = true }
            Spacer(Modifier.weight(1f))
            // Enabled while recording, so a running recording can always be stopped, or when
            // connected with a non-empty selection. Since && binds first, a disconnected page that
            // is recording stays enabled, and a connected, idle page with no selection is
            // disabled.
            PowerButton(
                if (recording) localize("Остановить запись", "Stop recording") else localize("Записать CSV", "Record CSV"),
                enabled = recording || connected && selection.isNotEmpty(),
                primary = !recording,
                height = 36.dp,
                onClick = controller::toggleRecording,
            )
        }
        // Shown until dismissed. The close button writes csvHotkeyTipSeen through
        // settingsStore.update, and the tip goes once the settings flow emits the change.
        if (!settings.csvHotkeyTipSeen) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    localize("Совет: пробел начинает и останавливает запись CSV", "Tip: Space starts and stops the CSV recording"),
                    color = DesktopTheme.onErrorColor,
                    fontSize = 12.sp,
                )
                TextButton(
                    onClick = { controller.settingsStore.update { it.copy(csvHotkeyTipSeen = true) } },
                    content = CsvHotkeyComposables.closeIcon,
                )
            }
        }
        if (!connected) {
            Text(
                localize(
                    "Подключитесь к автомобилю или запустите симуляцию на странице подключения.",
                    "Connect to a vehicle or start the simulation on the Connection page.",
                ),
                color = DesktopTheme.onErrorColor,
                fontSize = 13.sp,
            )
        }
        // The manufacturer sources (UDS brand scan, TP2.0 groups) beside the standard OBD-II cards.
        ManufacturerLiveData(controller, readings, alerts, recording, cardTarget) { cardTarget = it }
        // weight(1f) gives the grid the height left below the controls, inside a scrolling column.
        SubtleScrollColumn(Modifier.weight(1f).fillMaxWidth()) {
            BoxWithConstraints {
                val columns = computeColumns(maxWidth, 240.dp)
                // Each key's span comes from its card size, using DEFAULT when the layout has no
                // entry, and is resolved against the current column count.
                SizedGrid(cards, columns, { resolveSpan((layout.cards[it] ?: LiveCardSettings.DEFAULT).size, columns) }) { key, cellModifier ->
                    LiveCard(key, readings[key], layout.cards[key] ?: LiveCardSettings.DEFAULT, alerts[key], cellModifier) {
                        // The card menu opens CardSettingsPanel below for this key.
                        cardTarget = CardTarget.Tile(key)
                    }
                }
            }
        }
    }

    // Start is gated by canStart. Resume is passed only when connected and the search phase is
    // INTERRUPTED, and is null otherwise.
    if (searchOpen) {
        SearchDialog(
            progress = progress,
            standard = discovery,
            enhanced = EnhancedSnapshot(family = null),
            vehicleMemory = null,
            unavailable = emptyList(),
            showUnavailable = showUnavailable,
            canStart = connected,
            onStart = controller::runSearchStep,
            onStop = controller::cancelStandardSearch,
            onToggleUnavailable = { showUnavailable = !showUnavailable },
            onClose = { searchOpen = false },
            onResume = if (connected && progress.phase == SearchPhase.INTERRUPTED) controller::runSearchStep else null,
        )
    }
    if (builderOpen) {
        val labels = ParameterCatalog.activeLabels
        // TP2.0 data supplies its own items and sections. Otherwise each offered key becomes an
        // item titled by its catalog label or the key itself, with key and unit as subtitle, plus
        // one section per category.
        val (items, sections) = probe?.toSections() ?: (offered.map { key ->
            BuilderItem(key, labels[key] ?: key, "$key · ${unitOf(key)}", ParameterCatalog.categoryFor(key), DesktopTheme.onSecondaryColor)
        } to ParameterCatalog.groupByCategory(offered).map { (category, _) -> BuilderGroup(category, ParameterCatalog.translate(category)) })
        // The preselection is the current group numbers as text for TP2.0, else the cards on the
        // page. Filtering matches title and subtitle text for groups and uses the catalog's token
        // filter for parameters.
        ParameterBuilderDialog(
            heading = if (probe != null) localize("Группы", "Groups") else localize("Параметры", "Parameters"),
            searchHint = localize("Найти параметр", "Find a parameter"),
            items = items,
            groups = sections,
            initial = if (probe != null) groups.map(Int::toString) else cards,
            // The TP2.0 live loop reads at most six groups.
            limit = if (probe != null) 6 else SELECTION_LIMIT,
            liveText = { key -> readings[key]?.let { "${NumberText.formatOneDecimal(it)} ${unitOf(key)}".trim() }.orEmpty() },
            presets = if (probe != null) emptyList() else filterPresets(offered.toSet()),
            matches = { item, query ->
                if (probe != null) "${item.title} ${item.subtitle}".contains(query, ignoreCase = true)
                else ParameterCatalog.filterByTokens(listOf(item.key), query).isNotEmpty()
            },
            onApply = { keys ->
                when {
                    // Keys are parsed back to group numbers, the reverse of the Int::toString used
                    // for the preselection.
                    probe != null -> controller.selectGroups(keys.map(String::toInt))
                    source == ProtocolKind.BRAND -> controller.setBrandSelection(keys)
                    else -> controller.setLiveSelection(keys)
                }
                builderOpen = false
            },
            onClose = { builderOpen = false },
        )
    }
    // The panel's changes go to controller.updateCardSettings under this key; layout then emits
    // the new settings, which this call passes back in.
    cardTarget?.let { target ->
        CardSettingsPanel(
            target = target,
            title = ParameterCatalog.activeLabels[target.key] ?: target.key,
            settings = layout.cards[target.key] ?: LiveCardSettings.DEFAULT,
            onChange = { change -> controller.updateCardSettings(target.key, change) },
            onClose = { cardTarget = null },
        )
    }
}

/** The live signals of the PIDs the ECUs support, in the catalog's order. */
private fun supportedSignals(supported: Set<Int>): List<String> =
    ParameterCatalog.sortByPriority(supported.flatMap { pid -> PidCatalog2.getPidGroup("%02X".format(pid)).map { it.key } })

/**
 * Unit text for a key, empty when the catalog has none; liveText then trims the trailing space so
 * the value stands alone.
 */
private fun unitOf(key: String): String = ParameterCatalog.activeExtraLabels[key].orEmpty()

// One parameter: its title and menu, the value fitted to the card, and an alert tag while its
// alert is on. The card reads as one node to accessibility.
@Composable
private fun LiveCard(
    key: String,
    value: Double?,
    settings: LiveCardSettings,
    alert: AlertState?,
    modifier: Modifier,
    onSetUp: () -> Unit,
) {
    // Null means no alert state for the key; any state other than NORMAL counts as triggered.
    val triggered = alert != null && alert != AlertState.NORMAL
    val colors = cardColors(settings, alert, alertActive = true)
    // One shape for background and border, so the outline follows the fill.
    val shape = RoundedCornerShape(12.dp)
    Column(
        modifier
            .background(colors.background, shape)
            .border(1.dp, colors.border, shape)
            .semantics(mergeDescendants = true) {}
            .padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Title precedence: the card's own title, then the catalog label, then the raw key.
            Text(
                settings.title ?: ParameterCatalog.activeLabels[key] ?: key,
                Modifier.weight(1f),
                color = colors.header,
                fontSize = 13.sp,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            if (triggered) CardTag(localize("тревога", "alert"), DesktopTheme.dividerColor)
            CardMenuButton(localize("Настроить карточку", "Set up the card"), onClick = onSetUp)
        }
        // A triggered alert colours the value with dividerColor, over any valueColor the card
        // sets. Otherwise the card's colour is used, then the theme default.
        FitValue(
            formatValue(value, unitOf(key), settings, NumberText::formatOneDecimal),
            color = if (triggered) DesktopTheme.dividerColor else settings.valueColor?.toColorLong() ?: DesktopTheme.onSurfaceColor,
            maxSp = 40,
        )
    }
}
