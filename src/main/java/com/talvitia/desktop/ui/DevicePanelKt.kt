/*
 * Builds the connection screen of a J2534 diagnostic desktop app. ConnectionPage collects every
 * needed DiagnosticController flow, reduces some of them to counts and flags, and passes the
 * results into DevicePanel. DevicePanel draws two scrolling columns: connection status, vehicle
 * data and session actions on the left, and the adapter list, adapter check and adapter details on
 * the right. Clicks are sent back as controller calls (connect, disconnect, checkAdapter,
 * refreshDevices, startSimulation) or as writes to selectedDevice, so the controller owns all
 * connection state. The only UI-local state is the adapter-details toggle and the short-lived
 * "Copied" hint.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.DtcModeReadStatus
import com.talvitia.desktop.session.NumberText
import com.talvitia.desktop.j2534.J2534Device
import com.talvitia.desktop.j2534.jvmBitness
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.delay
import com.talvitia.desktop.diagnostics.DiscoveryState
import com.talvitia.desktop.settings.AdapterLookup
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map

/**
 * Stateless apart from two remembered flags: everything it shows comes in as parameters, except
 * calibrationNote, which it collects from session itself. session is also the target of every
 * action button. dtcModeStatuses maps a mode number to its read status, and the panel treats a
 * read as complete only when three modes are present and all are answered. searching only adds a
 * suffix to the parameter count.
 */
@Composable
fun DevicePanel(
    modifier: Modifier,
    devices: List<J2534Device>,
    selected: J2534Device?,
    onSelect: (J2534Device) -> Unit,
    conn: ConnectionState,
    protocol: String?,
    vin: String?,
    calibrationIds: List<String>,
    vbatt: Double?,
    session: DiagnosticController,
    connectionStep: String?,
    parameterCount: Int,
    dtcCount: Int,
    dtcModeStatuses: Map<Int, DtcModeReadStatus>,
    dtcScanInProgress: Boolean,
    demo: Boolean,
    searching: Boolean = false,
) {
    val connected = conn == ConnectionState.Connected
    val calibrationNote by session.calibrationNote.collectAsState()
    // Reconnecting counts as connecting, so a dropped link that is being restored locks the
    // connect, refresh, check and adapter-row controls the same way a first connection does.
    val connecting = conn == ConnectionState.Connecting || conn == ConnectionState.Reconnecting
    // Remembered without keys, so an expanded details section stays expanded when the user picks
    // another adapter.
    var detailsExpanded by remember { mutableStateOf(false) }
    val clipboard = LocalClipboardManager.current
    // Keyed on conn and vin, so any change of connection state or VIN discards the old flag and
    // the "Copied" hint never carries over into a different session or vehicle.
    var copied by remember(conn, vin) { mutableStateOf(false) }
    // The "Copied" hint disappears after two seconds.
    LaunchedEffect(copied) {
        // The effect restarts whenever copied changes. Setting it back to false relaunches the
        // effect, which then does nothing. Clicking copy again while the flag is already true does
        // not restart the timer, so the hint still clears two seconds after the first click.
        if (copied) {
            delay(2000)
            copied = false
        }
    }
    // An empty map, or a map with fewer than three entries, is never complete. For example, two
    // answered modes out of two gives false, and three entries with one unanswered also gives
    // false.
    val allModesComplete = dtcModeStatuses.size == 3 && dtcModeStatuses.values.all { status -> status.isAnswered }
    // Branches are checked in order, so an active scan always wins. For example, 2 codes with all
    // three modes answered shows "2". The same 2 codes with only two modes read shows "≥ 2 ·
    // incomplete read", because more codes may exist in the unread mode. Zero codes with all modes
    // answered shows "None found". This text is reused in the clipboard export and in the DTC
    // detail line.
    val dtcStatusText = when {
        dtcScanInProgress -> localize("Чтение…", "Reading…")
        dtcCount > 0 -> {
            if (allModesComplete) {
                dtcCount.toString()
            } else {
                localize(
                    "≥ $dtcCount · неполное чтение",
                    "≥ $dtcCount · incomplete read",
                )
            }
        }
        allModesComplete -> localize("Не найдены", "None found")
        dtcModeStatuses.isNotEmpty() -> localize("Чтение неполное", "Incomplete read")
        connecting -> localize("Ожидание чтения", "Waiting to read")
        else -> localize("Не удалось прочитать", "Could not read")
    }

    // The two columns split the width about two thirds to one third, and each scrolls on its own.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        SubtleScrollColumn(
            modifier = Modifier
                .weight(0.66f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DesktopTheme.surfaceColor, RoundedCornerShape(16.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    localize("Подключение к автомобилю", "Vehicle connection"),
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.SemiBold,
                    fontFamily = DesktopTheme.fontFamily,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    StatusDot(statusColor(conn))
                    // Order decides the message: a connected simulation is named before a real
                    // session, and Reconnecting is tested before the broader connecting flag so it
                    // gets its own wording. "Ready to connect" appears only when no state-specific
                    // message applies and an adapter is chosen.
                    Text(
                        when {
                            demo && connected -> localize("Сеанс имитации активен", "Simulation session active")
                            connected -> localize("Диагностический сеанс активен", "Diagnostic session active")
                            conn == ConnectionState.Reconnecting -> localize("Переподключение…", "Reconnecting…")
                            connecting -> localize("Подключение…", "Connecting…")
                            conn == ConnectionState.Failed -> localize("Не удалось подключиться", "Could not connect")
                            selected != null -> localize("Готов к подключению", "Ready to connect")
                            else -> localize("Выберите адаптер справа", "Select an adapter on the right")
                        },
                        color = if (connected) DesktopTheme.hintColor else DesktopTheme.onErrorColor,
                        fontSize = 14.sp,
                    )
                }
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(10.dp))
                        .padding(14.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        localize("Адаптер", "Adapter"),
                        color = DesktopTheme.onErrorColor,
                        fontSize = 13.sp,
                    )
                    // In simulation mode the fixed simulator name is shown even if a real adapter
                    // is still selected.
                    val adapterName = if (demo) {
                        "Offline Simulator"
                    } else {
                        selected?.name ?: localize("Не выбран", "Not selected")
                    }
                    Text(
                        adapterName,
                        modifier = Modifier.weight(1f),
                        color = DesktopTheme.onSurfaceColor,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // A connected session offers only Disconnect here. Otherwise the full-width
                // connect button is shown, and it is disabled until an adapter is selected and no
                // connection attempt is running.
                if (connected) {
                    OutlinedButton(
                        onClick = { session.disconnect() },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = DesktopTheme.onErrorColor),
                        border = BorderStroke(1.dp, DesktopTheme.secondaryVariantColor),
                    ) {
                        Text(localize("Отключиться", "Disconnect"))
                    }
                } else {
                    val canConnect = selected != null && !connecting
                    // The selected?.let guard means a click with no adapter does nothing, which
                    // backs up the disabled state.
                    Button(
                        onClick = { selected?.let { session.connect(it) } },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 48.dp),
                        enabled = canConnect,
                        shape = RoundedCornerShape(10.dp),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = DesktopTheme.successColor,
                            contentColor = Color.White,
                        ),
                    ) {
                        Text(
                            if (connecting) {
                                localize("Подключение…", "Connecting…")
                            } else {
                                localize("Подключить к автомобилю", "Connect to vehicle")
                            },
                            fontSize = 14.sp,
                        )
                    }
                }
                // The progress step is hidden once connected. After a failure the last step stays
                // visible in the failure colour, so the user can see where the connection stopped.
                if (connectionStep != null && !connected) {
                    Text(
                        connectionStep,
                        color = if (conn == ConnectionState.Failed) DesktopTheme.dividerColor else DesktopTheme.successColor,
                        fontSize = 12.sp,
                    )
                }
            }

            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DesktopTheme.surfaceColor, RoundedCornerShape(16.dp))
                    .padding(24.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        localize("Автомобиль", "Vehicle"),
                        modifier = Modifier.weight(1f),
                        color = DesktopTheme.onSurfaceColor,
                        fontSize = 18.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = DesktopTheme.fontFamily,
                    )
                    // Copying is offered only in a live session. The hint text sits to the left of
                    // the icon button while copied is true.
                    if (connected) {
                        if (copied) {
                            Text(
                                localize("Скопировано", "Copied"),
                                color = DesktopTheme.hintColor,
                                fontSize = 11.sp,
                            )
                        }
                        IconButton(
                            onClick = {
                                val text = buildString {
                                    // The export is plain text in fixed order: app name and
                                    // version, description, a data heading marked as simulation in
                                    // demo mode, VIN, protocol, voltage, a bulleted CALID list,
                                    // then the parameter count and DTC status. Each missing value
                                    // is replaced by a readable placeholder, so the text always
                                    // has the same shape.
                                    append("${BuildInfo.appName} · ${BuildInfo.appVersion}").append('\n')
                                    append(BuildInfo.description).append('\n')
                                    append('\n')
                                    append(
                                        if (demo) {
                                            localize("Данные автомобиля · ИМИТАЦИЯ", "Vehicle data · SIMULATION")
                                        } else {
                                            localize("Данные автомобиля", "Vehicle data")
                                        },
                                    ).append('\n')
                                    append('\n')
                                    append("VIN: " + (vin ?: localize("Не получен", "Not received"))).append('\n')
                                    append(
                                        localize("Протокол: ", "Protocol: ") +
                                            (protocol ?: localize("Не определён", "Not detected")),
                                    ).append('\n')
                                    // Voltage uses one decimal with a " V" suffix, and a dash when
                                    // no reading exists, the same as the on-screen voltage line.
                                    append(
                                        localize("Напряжение: ", "Voltage: ") +
                                            (vbatt?.let { NumberText.formatOneDecimal(it) + " V" } ?: "—"),
                                    ).append('\n')
                                    append('\n')
                                    append(localize("Калибровки (CALID):", "Calibrations (CALID):")).append('\n')
                                    // An empty calibration list still produces one bullet, "• Not
                                    // received", instead of leaving the section blank.
                                    calibrationIds
                                        .ifEmpty { listOf(localize("Не получен", "Not received")) }
                                        .forEach { id -> append("• $id").append('\n') }
                                    append('\n')
                                    append(localize("Результат диагностики:", "Diagnostic result:")).append('\n')
                                    append(
                                        localize(
                                            "Параметров найдено: $parameterCount",
                                            "Parameters found: $parameterCount",
                                        ),
                                    ).append('\n')
                                    // The last line has no trailing newline, so the copied text
                                    // ends on the DTC status.
                                    append(localize("Ошибки DTC: $dtcStatusText", "DTC: $dtcStatusText"))
                                }
                                clipboard.setText(AnnotatedString(text))
                                copied = true
                            },
                            modifier = Modifier
                                .size(32.dp)
                                .semantics {
                                    // The icon is drawn on a Canvas and has no text, so this
                                    // description is what screen readers announce for the button.
                                    contentDescription = localize(
                                        "Копировать данные автомобиля",
                                        "Copy vehicle data",
                                    )
                                },
                        ) {
                            // While the hint is showing, the icon takes the same colour as the
                            // "Copied" text, as a second sign that the copy happened.
                            val iconColor = if (copied) DesktopTheme.hintColor else DesktopTheme.onErrorColor
                            // Copy icon: an outlined sheet behind a second, filled and outlined sheet.
                            Canvas(Modifier.size(18.dp)) {
                                // The stroke width is given in dp and converted to pixels, so the
                                // outline keeps the same visual thickness at any screen density.
                                val stroke = Stroke(width = 1.5.dp.toPx())
                                drawRect(
                                    color = iconColor,
                                    topLeft = Offset(size.width * 0.08f, size.height * 0.08f),
                                    size = Size(size.width * 0.6f, size.height * 0.68f),
                                    style = stroke,
                                )
                                // Filling the front sheet with the surface colour before outlining
                                // it erases the part of the back sheet's outline that it covers.
                                // Without this fill, the back rectangle's lines would show through
                                // the front sheet. The front sheet spans 32% to 92% of the width
                                // and 28% to 92% of the height.
                                drawRect(
                                    color = DesktopTheme.surfaceColor,
                                    topLeft = Offset(size.width * 0.32f, size.height * 0.28f),
                                    size = Size(size.width * 0.6f, size.height * 0.64f),
                                )
                                drawRect(
                                    color = iconColor,
                                    topLeft = Offset(size.width * 0.32f, size.height * 0.28f),
                                    size = Size(size.width * 0.6f, size.height * 0.64f),
                                    style = stroke,
                                )
                            }
                        }
                    }
                }
                // The detail rows appear as soon as a connection attempt starts, with "Waiting for
                // data" and "Detecting…" placeholders until values arrive. The static hint is
                // shown only when the app is idle or has failed.
                if (!connected && !connecting) {
                    Text(
                        localize(
                            "Данные автомобиля появятся после подключения",
                            "Vehicle data will appear after connecting",
                        ),
                        color = DesktopTheme.onErrorColor,
                        fontSize = 13.sp,
                    )
                } else {
                    DetailContent("VIN") {
                        MonoText(
                            vin ?: localize("Ожидание данных", "Waiting for data"),
                            18,
                            DesktopTheme.onSurfaceColor,
                        )
                    }
                    DetailLine(
                        localize("Протокол", "Protocol"),
                        protocol ?: localize("Определяется…", "Detecting…"),
                        DesktopTheme.successColor,
                    )
                    DetailLine(
                        localize("Напряжение", "Voltage"),
                        vbatt?.let { NumberText.formatOneDecimal(it) + " V" } ?: "—",
                        DesktopTheme.onSurfaceColor,
                    )
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(DesktopTheme.secondaryVariantColor),
                    )
                    // CALID rows are stacked in the right-hand column. The calibration note from
                    // the controller is added under them whenever it is non-null, even when no IDs
                    // were read.
                    DetailContent("CALID") {
                        if (calibrationIds.isEmpty()) {
                            Text(
                                localize("Не получен", "Not received"),
                                color = DesktopTheme.disabledColor,
                                fontSize = 14.sp,
                            )
                        }
                        calibrationIds.forEach { id ->
                            MonoText(id, 14, DesktopTheme.onSurfaceColor)
                        }
                        calibrationNote?.let { note ->
                            Text(
                                note,
                                color = DesktopTheme.onSecondaryColor,
                                fontSize = 12.sp,
                            )
                        }
                    }
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(DesktopTheme.secondaryVariantColor),
                    )
                    // Shows a dash only while connecting with nothing found yet. Otherwise the
                    // count is shown, with a suffix while discovery is still running. For example,
                    // 12 parameters during an active search shows "12 · search continues".
                    DetailLine(
                        localize("Параметров найдено", "Parameters found"),
                        if (connecting && parameterCount == 0) {
                            "—"
                        } else {
                            "$parameterCount" +
                                if (searching) {
                                    localize(" · поиск продолжается", " · search continues")
                                } else {
                                    ""
                                }
                        },
                        DesktopTheme.onSurfaceColor,
                    )
                    // The colour follows the same priority as the text: any codes found take the
                    // alert colour, a complete read with no codes takes the positive colour, and
                    // every partial or failed state stays neutral.
                    DetailLine(
                        localize("Ошибки DTC", "DTC"),
                        dtcStatusText,
                        when {
                            dtcCount > 0 -> DesktopTheme.dividerColor
                            allModesComplete -> DesktopTheme.hintColor
                            else -> DesktopTheme.onErrorColor
                        },
                    )
                    // ECU and live-rate details are meaningful only once the session is fully up,
                    // so they are hidden while connecting.
                    if (connected) {
                        Spacer(
                            Modifier
                                .fillMaxWidth()
                                .height(1.dp)
                                .background(DesktopTheme.secondaryVariantColor),
                        )
                        SessionSummary(session)
                    }
                }
            }

            // ConnectedActions is reached only when connected is true, so its enabled flag is
            // always true from this call site.
            if (connected) {
                ConnectedActions(session, connected)
            }
            // Simulation controls are offered only when not connected.
            if (!connected) {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Disabled once simulation is running, so the demo session cannot be started
                    // twice.
                    TextButton(
                        onClick = { session.startSimulation() },
                        enabled = !demo,
                    ) {
                        Text(
                            localize("Режим имитации", "Simulation mode"),
                            color = if (demo) DesktopTheme.disabledColor else DesktopTheme.onErrorColor,
                            fontSize = 12.sp,
                        )
                    }
                    // Receives the same !demo flag that enables the simulation button.
                    SimulatedVagProtocolChoice(session, !demo)
                }
            }
        }

        SubtleScrollColumn(
            modifier = Modifier
                .weight(0.34f)
                .fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(DesktopTheme.surfaceColor, RoundedCornerShape(16.dp))
                    .padding(18.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        localize("Адаптер", "Adapter"),
                        modifier = Modifier.weight(1f),
                        color = DesktopTheme.onSurfaceColor,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    // The adapter list can be reloaded only when idle, so the selection cannot
                    // change under an active or pending connection.
                    TextButton(
                        onClick = { session.refreshDevices() },
                        enabled = !connecting && !connected,
                    ) {
                        Text(localize("Обновить", "Refresh"))
                    }
                }
                Text(
                    localize("Интерфейсы J2534", "J2534 interfaces"),
                    color = DesktopTheme.onErrorColor,
                    fontSize = 12.sp,
                )
                // An empty device list replaces the list with install instructions instead of
                // showing an empty box.
                if (devices.isEmpty()) {
                    Column(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(vertical = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        Text(
                            localize("Драйверы не найдены", "No drivers found"),
                            color = DesktopTheme.onSurfaceColor,
                            fontSize = 14.sp,
                        )
                        Text(
                            localize(
                                "Установите Pass-Thru драйвер адаптера и обновите список.",
                                "Install the adapter's Pass-Thru driver and refresh the list.",
                            ),
                            color = DesktopTheme.onErrorColor,
                            fontSize = 12.sp,
                        )
                    }
                } else {
                    // The list is capped at 240 dp and scrolls inside the right-hand column when
                    // there are many adapters.
                    SubtleScrollColumn(
                        modifier = Modifier.heightIn(max = 240.dp),
                        verticalArrangement = Arrangement.spacedBy(7.dp),
                    ) {
                        // Selection is matched by dllPath, not by object identity, so the right
                        // row stays highlighted after a refresh builds new J2534Device objects.
                        // Rows accept clicks only when no connection is pending or active.
                        devices.forEach { device ->
                            DeviceRow(
                                device,
                                selected?.dllPath == device.dllPath,
                                !connecting && !connected,
                                onSelect,
                            )
                        }
                    }
                }
                // Checking an adapter uses the same idle rule as the adapter rows and Refresh.
                val canCheck = selected != null && !connecting && !connected
                OutlinedButton(
                    onClick = { selected?.let { session.checkAdapter(it) } },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = canCheck,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.outlinedButtonColors(contentColor = DesktopTheme.successColor),
                    border = BorderStroke(1.dp, DesktopTheme.secondaryVariantColor),
                ) {
                    Text(localize("Проверить адаптер", "Check adapter"))
                }
                Text(
                    localize(
                        "Проверка без отправки команд в автомобиль",
                        "Checks without sending commands to the vehicle",
                    ),
                    color = DesktopTheme.disabledColor,
                    fontSize = 11.sp,
                )
                // The details section appears only for a selected adapter and always describes the
                // current selection.
                selected?.let { device ->
                    Spacer(
                        Modifier
                            .fillMaxWidth()
                            .height(1.dp)
                            .background(DesktopTheme.secondaryVariantColor),
                    )
                    TextButton(onClick = { detailsExpanded = !detailsExpanded }) {
                        Text(
                            if (detailsExpanded) {
                                localize("Скрыть сведения ▴", "Hide details ▴")
                            } else {
                                localize("Сведения об адаптере ▾", "Adapter details ▾")
                            },
                            color = DesktopTheme.onErrorColor,
                            fontSize = 12.sp,
                        )
                    }
                    if (detailsExpanded) {
                        Text(
                            device.dllPath,
                            color = DesktopTheme.onErrorColor,
                            fontSize = 11.sp,
                        )
                        // Shows the driver DLL bitness next to the bitness of the running JVM, so
                        // a mismatch can be seen directly.
                        Text(
                            localize(
                                "DLL ${device.dllBitness} · JVM ${jvmBitness()}-бит",
                                "DLL ${device.dllBitness} · JVM ${jvmBitness()}-bit",
                            ),
                            color = DesktopTheme.disabledColor,
                            fontSize = 11.sp,
                        )
                        // An incompatible adapter is not hidden. It gets a note that the
                        // connection goes through the local bridge.
                        if (!device.isCompatible) {
                            Text(
                                localize(
                                    "Подключение через локальный bridge",
                                    "Connected through the local bridge",
                                ),
                                color = DesktopTheme.onErrorColor,
                                fontSize = 11.sp,
                            )
                        }
                        // An empty protocol list joins to an empty string, which ifBlank replaces
                        // with "not specified".
                        Text(
                            localize("Протоколы: ", "Protocols: ") +
                                device.protocols.joinToString(", ").ifBlank {
                                    localize("не указаны", "not specified")
                                },
                            color = DesktopTheme.onErrorColor,
                            fontSize = 11.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * The Connection page: [DevicePanel] fed from the controller's flows. The selected adapter is
 * saved as the preferred one, which [DiagnosticController.refreshDevices] selects next time.
 */
@Composable
fun ConnectionPage(controller: DiagnosticController, modifier: Modifier = Modifier) {
    // Each flow is collected as Compose state, so any change recomposes the page with fresh
    // values.
    val devices by controller.devices.collectAsState()
    val selected by controller.selectedDevice.collectAsState()
    val conn by controller.connectionState.collectAsState()
    val protocol by controller.protocolName.collectAsState()
    val vin by controller.vin.collectAsState()
    val calibrationIds by controller.calibrationIds.collectAsState()
    val voltage by controller.voltage.collectAsState()
    val step by controller.connectionStep.collectAsState()
    val supportedPids by controller.supportedPids.collectAsState()
    val dtcItems by controller.dtcItems.collectAsState()
    val modeStatuses by controller.modeStatuses.collectAsState()
    val dtcScan by controller.operationInProgress.collectAsState()
    val demo by controller.demo.collectAsState()
    val discovery by controller.discoveryProgress.collectAsState()
    // Keyed on controller, so this runs once per controller and is cancelled when the page leaves
    // composition. It refreshes the device list first, then keeps collecting non-null selections
    // in the same coroutine. Each selection becomes an (adapter key, name) pair that is handed to
    // the settings collector.
    LaunchedEffect(controller) {
        controller.refreshDevices()
        controller.selectedDevice.filterNotNull().map { AdapterLookup.adapterKey(it) to it.name }
            .collect(AppSettingsCollector(controller.settingsStore))
    }
    Column(modifier) {
        // dtcCount is the number of distinct codes, so P0300 reported in two modes plus P0171
        // counts as 2. parameterCount is the number of supported PIDs. searching is true only
        // while discovery is RUNNING. Selecting a row writes selectedDevice directly. weight(1f)
        // gives the panel all height not taken by the connected-only rows below it.
        DevicePanel(
            Modifier.weight(1f), devices, selected, { controller.selectedDevice.value = it }, conn, protocol, vin, calibrationIds,
            voltage, controller, step, supportedPids.size, dtcItems.map { it.code }.distinct().size, modeStatuses,
            dtcScan, demo, discovery.state == DiscoveryState.RUNNING,
        )
        // While connected: the manufacturer (UDS) scan and the vehicle information.
        if (conn == ConnectionState.Connected) {
            BrandUdsRow(controller, Modifier.padding(horizontal = 20.dp))
            vehicleInfoPanel(controller, true)
        }
    }
}

/** The ECUs of the session and how the live data runs. */
@Composable
private fun SessionSummary(session: DiagnosticController) {
    // Collects these flows here instead of in ConnectionPage, because they matter only while
    // connected and this composable exists only then.
    val ecus by session.detectedEcus.collectAsState()
    val liveStatus by session.linkStatus.collectAsState()
    val rate by session.liveRate.collectAsState()
    // ECU identifiers are printed as uppercase hex, so 2024 shows as 7E8. An empty list shows a
    // dash.
    DetailLine("ECU", ecus.joinToString(", ") { "%X".format(it) }.ifEmpty { "—" }, DesktopTheme.onSurfaceColor)
    // A non-null link status replaces the rate line entirely. Otherwise the live rate is shown
    // with one decimal as values per second.
    DetailLine(
        localize("Текущие данные", "Live data"),
        liveStatus ?: localize("${NumberText.formatOneDecimal(rate)} знач./с", "${NumberText.formatOneDecimal(rate)} values/s"),
        DesktopTheme.onSurfaceColor,
    )
}

/** The actions of a connected session: ending it. */
@Composable
private fun ConnectedActions(session: DiagnosticController, connected: Boolean) {
    // The end-session button takes its content from DevicePanelComposables.endSessionContent and
    // is disabled when connected is false.
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        OutlinedButton(onClick = { session.disconnect() }, enabled = connected, content = DevicePanelComposables.endSessionContent)
    }
}

/**
 * One selectable adapter entry, showing a radio-style marker, the adapter name and the vendor. A
 * click reports the device through onSelect and is ignored when enabled is false.
 */
@Composable
private fun DeviceRow(
    device: J2534Device,
    selected: Boolean,
    enabled: Boolean,
    onSelect: (J2534Device) -> Unit,
) {
    // clickable is applied before padding, so the whole rounded background, padding included,
    // responds to clicks.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                if (selected) DesktopTheme.secondaryColor else DesktopTheme.primaryVariantColor,
                RoundedCornerShape(10.dp),
            )
            .clickable(enabled = enabled) { onSelect(device) }
            .padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            if (selected) "●" else "○",
            color = if (selected) DesktopTheme.successColor else DesktopTheme.disabledColor,
            fontSize = 15.sp,
        )
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Text(
                device.name,
                color = DesktopTheme.onSurfaceColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
            Text(
                device.vendor,
                color = DesktopTheme.onErrorColor,
                fontSize = 11.sp,
            )
        }
    }
}

/**
 * A label and a single text value, laid out through DetailContent.
 */
@Composable
private fun DetailLine(
    label: String,
    value: String,
    color: Color,
) {
    DetailContent(label) {
        Text(
            value,
            color = color,
            fontSize = 14.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/**
 * Gives the label 42% of the width and the content 58%. Top alignment keeps the label level with
 * the first line when the content has several rows, such as a list of CALIDs.
 */
@Composable
private fun DetailContent(
    label: String,
    content: @Composable ColumnScope.() -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            modifier = Modifier.weight(0.42f),
            color = DesktopTheme.onErrorColor,
            fontSize = 12.sp,
        )
        Column(
            modifier = Modifier.weight(0.58f),
            verticalArrangement = Arrangement.spacedBy(7.dp),
            content = content,
        )
    }
}

/**
 * Connecting and Reconnecting share one colour. As a when expression with no else branch, it must
 * name every ConnectionState, so any new state needs its own colour here before the code compiles.
 */
private fun statusColor(conn: ConnectionState): Color = when (conn) {
    ConnectionState.Connected -> DesktopTheme.hintColor
    ConnectionState.Connecting -> DesktopTheme.successColor
    ConnectionState.Reconnecting -> DesktopTheme.successColor
    ConnectionState.Failed -> DesktopTheme.dividerColor
    ConnectionState.Disconnected -> DesktopTheme.disabledColor
}
