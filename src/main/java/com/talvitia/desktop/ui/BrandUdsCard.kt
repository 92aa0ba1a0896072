/*
 * Renders the brand-specific UDS Mode 22 search row, the Live Data source switch, the TP2.0 status
 * line and the UDS poll-rate strip, all from `DiagnosticController` state flows. `BrandUdsRow`
 * works out which manufacturer to show and a `ScanState` through `scanStateOf`, then offers Find,
 * Stop or Search again buttons that call `startScan` or `stop`. For VAG it also nests
 * `Tp20Status`. `LiveSourceSwitch` reads the same brand scan plus the live source and TP2.0 flows
 * to draw tabs that call `switchMode`, and all tabs are disabled while CSV recording is on. Apart
 * from the picked brand name, all state comes from the controller, so these composables only read
 * and trigger.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.diagnostics.Manufacturer
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.BrandSnapshot
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.ProtocolKind
import com.talvitia.desktop.session.ScanPhase
import com.talvitia.desktop.session.Tp20Phase
import com.talvitia.desktop.session.Tp20Snapshot
import com.talvitia.desktop.theme.DesktopTheme
import kotlin.ranges.coerceIn

/**
 * Order of the brand chips in the row; only these two families can be picked here.
 */
private val brandOrder = listOf(Manufacturer.VAG, Manufacturer.BMW)

/**
 * Checks run top to bottom, so the first match wins. A scan that is running is reported before any
 * result, and a result is reported before a no-answer mark.
 */
fun BrandSnapshot.scanStateOf(family: Manufacturer): ScanState = when {
    // The phase is not tied to a family, so a running scan reports SCANNING for whichever family
    // is asked about.
    phase == ScanPhase.SCANNING -> ScanState.SCANNING
    // A finished scan with an empty `confirmed` list is not FOUND. It falls through to the
    // no-answer test and otherwise ends as IDLE.
    phase == ScanPhase.DONE && this.family == family && confirmed.isNotEmpty() -> ScanState.FOUND
    // `noAnswer` holds the family that gave no reply. A silent BMW scan shows as NO_ANSWER only
    // when BMW is the family asked about.
    noAnswer == family -> ScanState.NO_ANSWER
    else -> ScanState.IDLE
}

/** True while the TP2.0 measuring groups are being scanned. */
private fun isTp20Scanning(tp20: Tp20Snapshot): Boolean = tp20.phase == Tp20Phase.SCANNING

/**
 * Строка поиска параметров UDS Mode 22 по выбранному бренду.
 */
@Composable
fun BrandUdsRow(session: DiagnosticController, modifier: Modifier = Modifier) {
    // Each flow is collected as Compose state, so a change in any of them recomposes the whole
    // row.
    val snapshot by session.brandScan.collectAsState()
    val brand by session.selectedBrand.collectAsState()
    val counts by session.brandUsageCounts.collectAsState()
    val running by session.running.collectAsState()
    val tp20 by session.tp20.collectAsState()
    val csvLocked by session.recording.collectAsState()

    // Выбранный в UI бренд (по имени); сбрасывается при смене бренда сессии.
    var pickName by rememberSaveable(brand) { mutableStateOf((brand ?: Manufacturer.VAG).name) }
    // The pick is saved as an enum name so `rememberSaveable` can keep it. Only `Manufacturer`
    // names are ever written, which `valueOf` turns back into the constant.
    val pick = Manufacturer.valueOf(pickName)
    // A TP2.0 group scan counts as an active scan, which locks the brand chips and shows the Stop
    // button.
    val tp20Active = isTp20Scanning(tp20)
    val scanActive = snapshot.phase == ScanPhase.SCANNING || tp20Active
    // A running TP2.0 scan forces VAG, and a running brand scan shows the family being scanned.
    // Otherwise the user's pick is shown. For example, with BMW picked and TP2.0 scanning, the row
    // shows VAG.
    val shown = if (tp20Active) Manufacturer.VAG else if (scanActive) snapshot.family ?: pick else pick
    // A running TP2.0 session only matters when the row shows VAG.
    val tp20Running = shown == Manufacturer.VAG && tp20.running
    // While a TP2.0 session runs for VAG, the row acts as FOUND even if the UDS scan found
    // nothing, so the button reads Search again.
    val scanState = when {
        scanActive -> ScanState.SCANNING
        tp20Running && snapshot.scanStateOf(shown) != ScanState.FOUND -> ScanState.FOUND
        else -> snapshot.scanStateOf(shown)
    }
    // `udsFound` uses the raw snapshot state, not the overridden `scanState`. The green success
    // hint therefore appears only for a real UDS result.
    val udsFound = snapshot.scanStateOf(shown) == ScanState.FOUND
    // The count from earlier sessions is 0 when the map has no entry for the shown family.
    val found = counts[shown] ?: 0

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weighted title takes the spare width and pushes the chips and button to the
            // right.
            Text(
                text = "UDS (Mode 22)",
                modifier = Modifier.weight(1f),
                color = DesktopTheme.onErrorColor,
                fontSize = 12.sp,
            )
            // Chips are disabled during any scan, so the shown family cannot change mid-scan.
            for (family in brandOrder) {
                BrandChoiceChip(
                    title = family.name,
                    selected = family == shown,
                    enabled = !scanActive,
                    onClick = { pickName = family.name },
                )
            }
            when (scanState) {
                // Stop has no `enabled` guard, so it stays usable whatever the `running` flag
                // says.
                ScanState.SCANNING -> RowButton(
                    title = localize("Остановить", "Stop"),
                    primary = false,
                    onClick = { session.stop() },
                )
                // Both start buttons are disabled while the controller is running. Each starts a
                // scan for the shown family, not for the session's brand.
                ScanState.FOUND -> RowButton(
                    title = localize("Искать заново", "Search again"),
                    primary = false,
                    enabled = !running,
                    onClick = { session.startScan(brand = shown) },
                )
                else -> RowButton(
                    title = localize("Найти", "Find"),
                    primary = true,
                    enabled = !running,
                    onClick = { session.startScan(brand = shown) },
                )
            }
        }
        // Branch order sets priority. During a TP2.0 scan no hint is shown, because `Tp20Status`
        // shows that progress. Next come scan progress, then a found result, then the TP2.0 case.
        val hint = when {
            tp20Active -> null
            // `scanState` can be SCANNING here only from a brand scan, since the TP2.0 scan was
            // handled above.
            scanState == ScanState.SCANNING ->
                localize(
                    "Проверено ${snapshot.checked} из ${snapshot.total} · найдено ${snapshot.found}",
                    "Checked ${snapshot.checked} of ${snapshot.total} · found ${snapshot.found}",
                )
            // For example, 14 confirmed parameters on VAG give "Parameters found: 14. Select them
            // in Live Data, source "UDS VAG"".
            udsFound ->
                localize(
                    "Найдено параметров: ${snapshot.confirmed.size}. Выбирайте их в Live Data, источник «UDS $shown».",
                    "Parameters found: ${snapshot.confirmed.size}. Select them in Live Data, source \"UDS $shown\".",
                )
            // With TP2.0 running and no UDS result, the only hint is a UDS no-answer note for this
            // family. Otherwise the hint is hidden, so that branch never reaches the lines below.
            tp20Running ->
                if (snapshot.noAnswer == shown) localize("UDS: нет ответа", "UDS: no answer") else null
            scanState == ScanState.NO_ANSWER -> localize("Нет ответа", "No answer")
            // `found` comes from `brandUsageCounts`, so this reports results from earlier sessions
            // when this one has not searched.
            found > 0 ->
                localize(
                    "Не искали в этом сеансе · найдено раньше: $found",
                    "Not searched in this session · found before: $found",
                )
            else -> localize("Не искали", "Not searched")
        }
        // A null hint draws no text line at all, so it takes no space.
        if (hint != null) {
            Text(
                text = hint,
                color = if (udsFound) DesktopTheme.successColor else DesktopTheme.hintColor,
                fontSize = 12.sp,
                lineHeight = 16.sp,
            )
        }
        // The TP2.0 line appears under the VAG row only. It receives the recording flag as its
        // `canMode` argument.
        if (shown == Manufacturer.VAG) Tp20Status(tp20, csvLocked)
        // Тонкая полоса прогресса под строкой: проверено/всего.
        if (scanActive && !tp20Active) {
            // A zero total gives 0 instead of dividing by zero. Clamping keeps the bar in range;
            // for example, checked 12 of total 40 gives 0.3.
            val progress = if (snapshot.total > 0) {
                (snapshot.checked.toFloat() / snapshot.total).coerceIn(0f, 1f)
            } else 0f
            // A 3 dp bar under the row, shown only for brand scans; TP2.0 draws its own bar in
            // `Tp20Status`.
            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier.fillMaxWidth().height(3.dp),
                color = DesktopTheme.primaryColor,
                trackColor = DesktopTheme.surfaceColor,
            )
        }
    }
}

/**
 * A radio-style chip. The selected chip is not clickable, so clicking it again does nothing, and
 * `enabled` false blocks every chip.
 */
@Composable
private fun BrandChoiceChip(title: String, selected: Boolean, enabled: Boolean, onClick: () -> Unit) {
    val shape = RoundedCornerShape(50)
    Text(
        text = title,
        modifier = Modifier
            .background(if (selected) DesktopTheme.primaryColor.copy(alpha = 0.18f) else Color.Transparent, shape)
            .border(1.dp, if (selected) DesktopTheme.primaryColor else DesktopTheme.borderColor, shape)
            .clickable(enabled = enabled && !selected, role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 5.dp),
        color = if (selected) DesktopTheme.onSurfaceColor else DesktopTheme.onErrorColor,
        fontSize = 12.sp,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
    )
}

/**
 * Primary draws a filled button and otherwise an outlined one. Both share the 32 dp minimum height
 * and 8 dp corners so they line up in the row.
 */
@Composable
private fun RowButton(title: String, primary: Boolean, enabled: Boolean = true, onClick: () -> Unit) {
    if (primary) {
        Button(
            onClick = onClick,
            modifier = Modifier.heightIn(min = 32.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = DesktopTheme.primaryColor,
                contentColor = Color.White,
            ),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
        ) { Text(text = title, fontSize = 12.sp, fontWeight = FontWeight.SemiBold) }
    } else {
        OutlinedButton(
            onClick = onClick,
            modifier = Modifier.heightIn(min = 32.dp),
            enabled = enabled,
            shape = RoundedCornerShape(8.dp),
            colors = ButtonDefaults.outlinedButtonColors(contentColor = DesktopTheme.onSurfaceColor),
            border = BorderStroke(1.dp, DesktopTheme.borderColor),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 4.dp),
        ) { Text(text = title, fontSize = 12.sp) }
    }
}

/**
 * Переключатель источника данных на странице Live Data: OBD-II, UDS найденного семейства и VAG TP2.0.
 *
 * Вкладка «UDS» активна, когда сканирование завершено и нашло хотя бы один параметр
 * ([BrandSnapshot.confirmed]).
 */
@Composable
fun LiveSourceSwitch(
    session: DiagnosticController,
    csvRecordingLocked: Boolean,
    modifier: Modifier = Modifier,
) {
    // Each flow is collected as state, so a finished scan, a new source or a TP2.0 change
    // recomposes the switch.
    val snapshot by session.brandScan.collectAsState()
    val proto by session.liveSource.collectAsState()
    val tp20 by session.tp20.collectAsState()

    // Без найденного семейства и без работающего TP2.0 переключать нечего.
    val family = snapshot.family
    // Returning early draws nothing, so the switch takes no space on the page.
    if (family == null && !tp20.running) return

    // This is the same condition as FOUND in `scanStateOf`, but it is not checked against a
    // particular family.
    val udsReady = snapshot.phase == ScanPhase.DONE && snapshot.confirmed.isNotEmpty()

    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth()
                .background(DesktopTheme.surfaceColor, RoundedCornerShape(12.dp))
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = localize("Источник данных", "Data source"),
                modifier = Modifier.padding(horizontal = 10.dp),
                color = DesktopTheme.onErrorColor,
                fontSize = 12.sp,
                maxLines = 1,
            )
            // The OBD-II tab is always present and locked only by CSV recording.
            SourceTab(
                modifier = Modifier.weight(1f),
                title = "OBD-II",
                active = proto == ProtocolKind.OBD,
                enabled = !csvRecordingLocked,
                onClick = { session.switchMode(ProtocolKind.OBD) },
            )
            // The label gets the count once the scan is ready, for example "UDS BMW · 9". The tab
            // stays disabled until then, even without recording.
            if (family != null) SourceTab(
                modifier = Modifier.weight(1f),
                title = "UDS $family" + if (udsReady) " · ${snapshot.confirmed.size}" else "",
                active = proto == ProtocolKind.BRAND,
                enabled = !csvRecordingLocked && udsReady,
                onClick = { session.switchMode(ProtocolKind.BRAND) },
            )
            // Вкладка TP2.0 видна, пока сессия TP2.0 работает.
            if (tp20.running) {
                // Assumes tp20.data is set whenever tp20.running is true; otherwise the !! throws
                // during composition.
                SourceTab(
                    modifier = Modifier.weight(1f),
                    title = localize(
                        "VAG TP2.0 · ${tp20.data!!.groups.size} гр.",
                        "VAG TP2.0 · ${tp20.data!!.groups.size} gr.",
                    ),
                    active = proto == ProtocolKind.TP20,
                    enabled = !csvRecordingLocked,
                    onClick = { session.switchMode(ProtocolKind.TP20) },
                )
            }
        }
        // Подсказка про сканирование UDS — только когда выбран не TP2.0.
        if (family != null && proto != ProtocolKind.TP20) when {
            // When UDS is not ready, the hint says a scan is in progress or asks for one on the
            // Connection page. A ready source that is locked by recording gets the CSV note
            // instead.
            !udsReady -> Text(
                text = if (snapshot.phase == ScanPhase.SCANNING)
                    localize("Идёт сканирование UDS $family…", "Scanning UDS $family…")
                else
                    localize(
                        "Чтобы читать параметры UDS $family, выполните сканирование на странице «Подключение».",
                        "To read UDS $family parameters, run the scan on the Connection page.",
                    ),
                color = DesktopTheme.onErrorColor,
                fontSize = 12.sp,
            )
            // This is reached only when UDS is ready, so the lock note replaces the scan hint
            // rather than joining it.
            csvRecordingLocked -> Text(
                text = localize(
                    "Источник можно сменить после остановки записи CSV.",
                    "The source can be changed after CSV recording stops.",
                ),
                color = DesktopTheme.onErrorColor,
                fontSize = 12.sp,
            )
            else -> Unit
        } else if (csvRecordingLocked) {
            // With no UDS family, or with TP2.0 selected, only the CSV lock note can appear.
            Text(
                text = localize(
                    "Источник можно сменить после остановки записи CSV.",
                    "The source can be changed after CSV recording stops.",
                ),
                color = DesktopTheme.onErrorColor,
                fontSize = 12.sp,
            )
        }
    }
}

/**
 * The TP2.0 line under the VAG brand row: the measuring-group scan's progress or what it found,
 * and whether the adapter is in CAN mode ([canMode]).
 */
@Composable
fun Tp20Status(snapshot: Tp20Snapshot, canMode: Boolean, modifier: Modifier = Modifier) {
    // A blank ECU part is treated as missing, so no " · ECU" suffix is added.
    val part = snapshot.data?.ecuPart?.takeIf { it.isNotBlank() }
    // The phase chooses the main text, and the CAN-mode suffix is then added to whatever phase
    // text was chosen.
    val text = when (snapshot.phase) {
        Tp20Phase.IDLE -> localize("TP2.0: не искали", "TP2.0: not searched")
        Tp20Phase.SCANNING -> localize(
            "TP2.0: проверено групп ${snapshot.checked} из ${snapshot.total} · найдено ${snapshot.found}",
            "TP2.0: groups checked ${snapshot.checked} of ${snapshot.total} · found ${snapshot.found}",
        )
        // For example, with 12 groups, ECU part "ABC" and the data loaded from memory, the text is
        // "TP2.0: groups 12 · ECU ABC · from memory".
        Tp20Phase.DONE -> localize("TP2.0: групп ${snapshot.found}", "TP2.0: groups ${snapshot.found}") +
            (part?.let { localize(" · блок $it", " · ECU $it") } ?: "") +
            (if (snapshot.fromMemory) localize(" · из памяти", " · from memory") else "")
        Tp20Phase.NO_ANSWER -> localize("TP2.0: нет ответа", "TP2.0: no answer")
        // The controller's notice, if there is one, follows the error word after a dot separator.
        Tp20Phase.FAILED -> localize("TP2.0: ошибка", "TP2.0: error") + (snapshot.notice?.let { " · $it" } ?: "")
    } + if (canMode) localize(" · адаптер в режиме CAN", " · adapter in CAN mode") else ""
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // Only a finished group scan is drawn in the success colour; every other phase uses the
        // hint colour.
        Text(
            text,
            color = if (snapshot.phase == Tp20Phase.DONE) DesktopTheme.successColor else DesktopTheme.hintColor,
            fontSize = 12.sp,
            lineHeight = 16.sp,
        )
        // The same zero-safe, clamped ratio as the brand bar, computed inside the lambda.
        if (snapshot.phase == Tp20Phase.SCANNING) {
            LinearProgressIndicator(
                progress = { if (snapshot.total > 0) (snapshot.checked.toFloat() / snapshot.total).coerceIn(0f, 1f) else 0f },
                modifier = Modifier.fillMaxWidth().height(3.dp),
                color = DesktopTheme.primaryColor,
                trackColor = DesktopTheme.surfaceColor,
            )
        }
    }
}

/** Одна вкладка переключателя источника. */
@Composable
private fun SourceTab(
    modifier: Modifier,
    title: String,
    active: Boolean,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // An active tab is not clickable. Text is white when the tab is active, normal when it is
    // enabled, and dimmed when it is disabled.
    val shape = RoundedCornerShape(9.dp)
    Box(
        modifier = modifier.height(40.dp)
            .background(if (active) DesktopTheme.primaryColor else DesktopTheme.surfaceColor, shape)
            .border(1.dp, if (active) DesktopTheme.primaryColor else DesktopTheme.borderColor, shape)
            .clickable(enabled = enabled && !active, role = Role.Tab, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = title,
            color = if (active) Color.White else if (enabled) DesktopTheme.onSurfaceColor else DesktopTheme.hintColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/** Полоса под Live Data: число найденных параметров и скорость опроса UDS. */
@Composable
fun BrandLiveStrip(snapshot: BrandSnapshot, polling: Boolean, modifier: Modifier = Modifier) {
    // The title takes the family straight from the snapshot; a null family prints as "null".
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(
            text = localize(
                "UDS ${snapshot.family} · Mode 22 · найдено ${snapshot.confirmed.size}",
                "UDS ${snapshot.family} · Mode 22 · found ${snapshot.confirmed.size}",
            ),
            color = DesktopTheme.onSurfaceColor,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        val rate = snapshot.rate
        // Live figures appear only while polling and once a rate exists. `%.1f` and `%.0f` use the
        // default locale, so 3.14 cycles/s becomes "3.1" and 38.6 ms becomes "39".
        val hint = if (polling && rate != null) {
            val cyclesPerSecond = "%.1f".format(rate.cyclesPerSecond)
            val requestsPerCycle = rate.requestsPerCycle
            val msPerRequest = "%.0f".format(rate.msPerRequest)
            localize(
                "$cyclesPerSecond циклов/с · $requestsPerCycle запр. в цикле · $msPerRequest мс на запрос · ",
                "$cyclesPerSecond cycles/s · $requestsPerCycle req. per cycle · $msPerRequest ms per request · ",
            ) +
                localize(
                    "${rate.dids} DID, до ${rate.batch} в запросе",
                    "${rate.dids} DIDs, up to ${rate.batch} per request",
                )
        } else {
            // The fallback text names a fixed limit of 6 DIDs rather than reading `rate.batch`.
            localize(
                "До 6 DID в одном запросе; скорость появится после запуска мониторинга.",
                "Up to 6 DIDs per request; the rate appears once monitoring starts.",
            )
        }
        // The rate text, or the fallback, always draws as a second line under the title.
        Text(text = hint, color = DesktopTheme.onErrorColor, fontSize = 12.sp, lineHeight = 17.sp)
    }
}
