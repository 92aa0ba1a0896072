package com.talvitia.desktop.ui

import androidx.compose.d.bL
import androidx.compose.e.s_2
import com.talvitia.desktop.bridge.ProtocolType
import com.talvitia.desktop.cache.AlertState
import com.talvitia.desktop.cache.CardLayout
import com.talvitia.desktop.cache.CardStyle
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.cache2.FieldLabels
import com.talvitia.desktop.cache2.KwpNames
import com.talvitia.desktop.cache2.PidDecoder
import com.talvitia.desktop.cache2.Tp20Field
import com.talvitia.desktop.cache2.Tp20Group
import com.talvitia.desktop.cache2.Tp20ProbeData
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.LiveRange
import com.talvitia.desktop.session.Tp20Snapshot
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Adapts a TP2.0 probe result into BuilderItems (one per group, sorted by number) and
 * BuilderGroups (one per byte range that holds at least one item, labelled with its KWP bounds).
 */
fun Tp20ProbeData.toSections(): Pair<List<BuilderItem>, List<BuilderGroup>> {
    // Items come out in ascending group number, so the builder list keeps that order.
    val groups = this.groups.sortedBy { it.number }
    val items =
        groups.map { group ->
            val fields = group.fields.filter { it.kind == PidDecoder.Kind.VALUE && it.sample != null }
            // At most four cells are shown, joined by " · ". A group with none gets a null value
            // rather than an empty string.
            val subtitle =
                fields.take(4)
                    .joinToString(" \u00b7 ") { field -> describeCell(group, field) }
            BuilderItem(
                key = group.number.toString(),
                name = FieldLabels.formatGroup(group.number),
                value = subtitle.ifBlank { null },
                group = rangeIndexOf(group.number),
                accent = DesktopTheme.onPrimaryColor,
            )
        }
    // Empty ranges are dropped, so every group label has at least one item. Each label joins the
    // padded first and last bounds with an en dash.
    val groups2 =
        byteRanges.indices.filter { idx -> items.any { it.group == idx.toString() } }
            .map { idx ->
                BuilderGroup(
                    id = idx.toString(),
                    label = "${KwpNames.padGroup(byteRanges[idx].first)}\u2013" +
                        KwpNames.padGroup(byteRanges[idx].last),
                )
            }
    return Pair(items, groups2)
}

private fun intValueOf(state: bL<Int>): Int = state.b()

private fun snapshotOf(state: bL<Tp20Snapshot>): Tp20Snapshot = state.b()

private fun selectedGroupsOf(state: bL<List<Int>>): List<Int> = state.b()

private fun layoutOf(state: bL<CardLayout>): CardLayout = state.b()

/** Selecting the already selected target clears the selection. */
private fun toggleSelection(onSelect: (CardTarget?) -> Unit, current: CardTarget?, target: CardTarget) {
    onSelect(if (current == target) null else target)
}

private fun fieldCellContent(
    group: Tp20Group,
    cardSettings: Map<String, LiveCardSettings>,
    values: Map<String, Double>,
    ranges: Map<String, LiveRange>,
    defaultSettings: LiveCardSettings,
    alerts: Map<String, AlertState>,
    selected: CardTarget?,
    style: CardStyle,
    onSelect: (CardTarget?) -> Unit,
    field: Tp20Field,
    cell: s_2,
): (androidx.compose.d.n, Int) -> Unit =
    androidx.compose.d.d.g.a(-2053453958, true, { composer: androidx.compose.d.n, changed: Int ->
        renderFieldCell(group, field, cell, cardSettings, values, ranges, defaultSettings, alerts, selected, style,
            onSelect, composer, changed)
    }) as (androidx.compose.d.n, Int) -> Unit

/** Index (as text) of the byte range holding [number], or "-1" when none does. */
private fun rangeIndexOf(number: Int): String = byteRanges.indexOfFirst { number in it }.toString()

private fun identityDp(dp: Float): Float = dp

private fun renderPanel(snapshot: Tp20Snapshot, enabled: Boolean, modifier: s_2, changed: Int, defaults: Int, composer: androidx.compose.d.n, force: Int) {
    // The lowest bit of changed is always set before it is forwarded.
    Tp20Status(snapshot, enabled, modifier, composer, androidx.compose.d.aX.a(changed or 1), defaults)
}

private fun bindTarget(tp20Controller: DiagnosticController, protocol: ProtocolType?) {
    tp20Controller.setProtocol(protocol)
}

private fun renderFooter(tp20Controller: DiagnosticController, enabled: Boolean, modifier: s_2, changed: Int, defaults: Int, composer: androidx.compose.d.n, force: Int) {
    SimulatedVagProtocolChoice(tp20Controller, enabled, modifier, composer, androidx.compose.d.aX.a(changed or 1), defaults)
}

private fun renderToggle(state: Tp20Snapshot, enabled: Boolean, compact: Boolean, modifier: s_2, changed: Int, defaults: Int, composer: androidx.compose.d.n, force: Int) {
    Tp20LiveStrip(state, enabled, compact, modifier, composer, androidx.compose.d.aX.a(changed or 1), defaults)
}

private fun renderSwitch(state: Tp20Snapshot, enabled: Boolean, compact: Boolean, modifier: s_2, changed: Int, defaults: Int, composer: androidx.compose.d.n, force: Int) {
    Tp20LiveStrip(state, enabled, compact, modifier, composer, androidx.compose.d.aX.a(changed or 1), defaults)
}

private fun renderCard(
    tp20Controller: DiagnosticController,
    values: Map<String, Double>,
    ranges: Map<String, LiveRange>,
    showValues: Boolean,
    showRanges: Boolean,
    showAlerts: Boolean,
    alerts: Map<String, AlertState>,
    selected: CardTarget?,
    onSelect: (CardTarget?) -> Unit,
    changed: Int,
    composer: androidx.compose.d.n,
    force: Int,
) {
    Tp20LiveContent(tp20Controller, values, ranges, showValues, showRanges, showAlerts, alerts, selected, onSelect,
        composer, androidx.compose.d.aX.a(changed or 1))
}

private fun resolveWidth(columns: Int, layoutState: bL<CardLayout>, key: String): Int =
    layoutOf(layoutState).cards[key]?.size?.let { resolveSpan(it, columns) } ?: 1

private fun emitSelection(key: String, onSelect: (CardTarget?) -> Unit, selected: CardTarget?) {
    toggleSelection(onSelect, selected, CardTarget.TileTarget(key))
}

/** One live value tile of the grid, for the card [key] laid out in [cell]. */
private fun renderChip(
    showValues: Boolean,
    values: Map<String, Double>,
    ranges: Map<String, LiveRange>,
    alerts: Map<String, AlertState>,
    selected: CardTarget?,
    onSelect: (CardTarget?) -> Unit,
    layoutState: bL<CardLayout>,
    key: String,
    cell: s_2,
    row: androidx.compose.d.n,
    changed: Int,
) {
    androidx.compose.d.o.a(row, "CN(key,cell)182@11444L32,181@11242L235:Tp20Ui.kt#q5jc3y")
    var dirty = changed
    // The key flags are filled in only when the caller left bits 0x6 at zero, and the cell flags
    // only when bits 0x30 are zero.
    if ((changed and 6) == 0) {
        dirty = dirty or if (row.b(key)) 4 else 2
    }
    if ((changed and 0x30) == 0) {
        dirty = dirty or if (row.b(cell)) 32 else 16
    }
    // 0x93 is 147 and 146 is 0x92. The body is skipped only when bits 0x80, 0x10 and 0x02 are all
    // set and bit 0x01 is clear.
    if (row.a((dirty and 0x93) != 146, dirty and 1)) {
        if (androidx.compose.d.o.b()) {
            androidx.compose.d.o.a(-1382498978, dirty, -1,
                "com.talvitia.desktop.ui.Tp20LiveContent.<anonymous>.<anonymous>.<anonymous> (Tp20Ui.kt:181)")
        }
        // With showValues off, the tile gets no value even when one is recorded for the key.
        val value = if (showValues) values[key] else null
        val range = ranges[key]
        // A card with no saved settings falls back to LiveCardSettings.Companion.title.
        val settings = layoutOf(layoutState).cards[key] ?: LiveCardSettings.Companion.title
        val alert = alerts[key]
        // A null selection never matches, so no tile is marked selected.
        val isSelected = selected?.key == key
        androidx.compose.d.o.a(row, -1436615906, "CC(remember):Tp20Ui.kt#9igjgp")
        // A key flag of 4 (dirty and 0xe == 4) also forces a new click handler, as does any change
        // in onSelect or selected.
        val invalid = row.b(onSelect) or row.c(selected) or ((dirty and 0xe) == 4)
        val cached = row.s()
        // The stored handler is reused only when nothing is invalid and the slot is not identical
        // to n.a.a().
        val onClick: () -> Unit =
            if (!invalid && cached !== androidx.compose.d.n.a.a()) {
                cached as () -> Unit
            } else {
                val created: () -> Unit = { emitSelection(key, onSelect, selected) }
                row.a(created)
                created
            }
        androidx.compose.d.o.a(row)
        // Flag bits are swapped to match liveValueTile's argument order (cell, then key). The cell
        // bits 0x30 move down to 0x6 and the key bits 0x6 move up to 0x30. For example, key=4 and
        // cell=32 become (32 shr 3) and 0xe = 4 and (4 shl 3) and 0x70 = 32.
        liveValueTile(cell, key, value, range, settings, alert, isSelected, onClick, null, row,
            (0xe and (dirty shr 3)) or (0x70 and (dirty shl 3)) or (LiveRange.counter shl 9) or
                (LiveCardSettings.DEFAULT_SPAN shl 12), 256)
        if (androidx.compose.d.o.b()) {
            androidx.compose.d.o.c()
        }
    } else {
        row.n()
    }
}

/** Grid of the live value tiles ("0C" when the probe has rpm, "0D" when it has speed) sized to the available width. */
private fun renderLiveContent(
    layoutState: bL<CardLayout>,
    probe: Tp20ProbeData,
    showValues: Boolean,
    values: Map<String, Double>,
    ranges: Map<String, LiveRange>,
    alerts: Map<String, AlertState>,
    selected: CardTarget?,
    onSelect: (CardTarget?) -> Unit,
    scope: androidx.compose.b.f.m,
    composer: androidx.compose.d.n,
    changed: Int,
) {
    androidx.compose.d.o.a(composer, "C:Tp20Ui.kt#q5jc3y")
    var dirty = changed
    if ((changed and 6) == 0) {
        dirty = dirty or if (composer.b(scope)) 4 else 2
    }
    if (composer.a((dirty and 0x13) != 18, dirty and 1)) {
        if (androidx.compose.d.o.b()) {
            androidx.compose.d.o.a(222903439, dirty, -1,
                "com.talvitia.desktop.ui.Tp20LiveContent.<anonymous>.<anonymous> (Tp20Ui.kt:178)")
        }
        val schemaNamesSupported =
            listOfNotNull(if (probe.rpm != null) "0C" else null, if (probe.speed != null) "0D" else null)
        val columns = computeColumns(scope.b(), androidx.compose.e.y.f.d(230))
        // When the probe reports neither rpm nor speed, no grid is shown.
        if (schemaNamesSupported.isNotEmpty()) {
            composer.b(-538153096)
            androidx.compose.d.o.a(composer, "180@11163L46,180@11211L280,180@11130L361")
            androidx.compose.d.o.a(composer, -538152355, "CC(remember):Tp20Ui.kt#9igjgp")
            // The span lambda is rebuilt only when layoutState or columns gives an invalid result.
            // Otherwise the stored one is reused.
            val invalid = composer.b(layoutState) or composer.d(columns)
            val cached = composer.s()
            val spanOf: (String) -> Int =
                if (!invalid && cached !== androidx.compose.d.n.a.a()) {
                    cached as (String) -> Int
                } else {
                    val created: (String) -> Int = { key -> resolveWidth(columns, layoutState, key) }
                    composer.a(created)
                    created
                }
            androidx.compose.d.o.a(composer)
            sizedGrid(schemaNamesSupported, columns, spanOf, 0.0f,
                androidx.compose.d.d.g.a(-1382498978, true,
                    { key: String, cell: s_2, inner: androidx.compose.d.n, innerChanged: Int ->
                        renderChip(showValues, values, ranges, alerts, selected, onSelect, layoutState, key, cell,
                            inner, innerChanged)
                    }, composer, 54) as (String, s_2, androidx.compose.d.n, Int) -> Unit,
                composer, 24576, 8)
            composer.h()
        } else {
            composer.b(497470131)
            composer.h()
        }
        if (androidx.compose.d.o.b()) {
            androidx.compose.d.o.c()
        }
    } else {
        composer.n()
    }
}

/**
 * This has the same fallback as resolveWidth, but the card is keyed by the group's kwpName instead
 * of a tile key.
 */
private fun resolveRowWidth(columns: Int, layoutState: bL<CardLayout>, rowRange: Tp20Group): Int =
    layoutOf(layoutState).cards[rowRange.kwpName]?.size?.let { resolveSpan(it, columns) } ?: 1

/** Drops the group from the controller's selected groups. */
private fun removeRowValue(tp20Controller: DiagnosticController, rowRange: Tp20Group, selectedGroupsState: bL<List<Int>>) {
    // List minus removes only the first matching number. If the group is not selected, the same
    // list is sent back unchanged.
    tp20Controller.selectGroups(selectedGroupsOf(selectedGroupsState) - rowRange.number)
}
