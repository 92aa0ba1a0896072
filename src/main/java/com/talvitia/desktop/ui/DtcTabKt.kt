package com.talvitia.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.account.Account
import com.talvitia.desktop.diagnostics.DiagnosticMode
import com.talvitia.desktop.dtc.DtcReportDraft
import com.talvitia.desktop.dtc.SyncConfig
import com.talvitia.desktop.dtc2.DtcSummaryReport
import com.talvitia.desktop.locale.localize as tr
import com.talvitia.desktop.obd.ConnectionState
import com.talvitia.desktop.obd.DiagnosticSession
import com.talvitia.desktop.obd.DtcEntry
import com.talvitia.desktop.session.DtcModeReadStatus
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.launch

/**
 * Main DTC screen. Sub-tab 0 switches between three pages held in `tab`: code list, report form
 * and saved reports. Sub-tabs 1 and 2 hand the whole area to ObdTestsPanel. Everything below the
 * tab row fills the remaining height through weight(1f) or a lazy column.
 */
@Composable
fun DtcTab(
    modifier: Modifier,
    dtcs: List<DtcEntry>,
    modeStatuses: Map<Int, DtcModeReadStatus>,
    scanInProgress: Boolean,
    conn: ConnectionState,
    session: DiagnosticSession,
    demo: Boolean,
    account: Account,
    dtc: SyncConfig,
    onAccount: () -> Unit
) {
    // 0 = codes, 1 = self-tests, 2 = freeze frames
    var selectedTab by remember { mutableStateOf(0) }
    // Kept while the user moves between sub-tabs, so returning to sub-tab 0 restores the form or
    // report list.
    var tab by remember { mutableStateOf(DtcPage.MAIN) }
    // Set only by "Create report". FORM with a null draft falls back to MAIN during composition.
    var selectedDtc by remember { mutableStateOf<DtcReportDraft?>(null) }
    // Counter passed to ReportsScreen. Each increment asks it to reload, even when the page is
    // already open.
    var reportsRefresh by remember { mutableStateOf(0) }
    // Report id from the last submit, shown once on the reports page. Cleared when leaving that
    // page or opening it from the Reports button.
    var reportsNotice by remember { mutableStateOf<String?>(null) }
    var openReportId by remember { mutableStateOf<Int?>(null) }
    val freezeState by session.freezeCaptureState.collectAsState()
    val milStatuses by session.milStatus.collectAsState()
    val csvRecording by session.csvRecording.collectAsState()
    // Compared verbatim with DtcEntry.kind. Kinds other than the three listed are visible only
    // under "all".
    var filter by remember { mutableStateOf("all") }
    var confirmClear by remember { mutableStateOf(false) }
    var summaryReport by remember { mutableStateOf<DtcSummaryReport?>(null) }
    var pdfInProgress by remember { mutableStateOf(false) }
    var pdfMessage by remember { mutableStateOf<String?>(null) }
    var pdfFailed by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    val filtered = if (filter == "all") dtcs else dtcs.filter { it.kind == filter }

    // Total shown in the summary card:
    //   no scan yet                            → "—"
    //   some modes unanswered and no codes     → "—"
    //   some modes unanswered                  → "≥N"
    //   otherwise                              → exact count
    val partial = modeStatuses.size == 3 && modeStatuses.values.any { !it.answered }
    // Partial is only detected once exactly three mode statuses exist. With one or two entries, an
    // unanswered mode still shows the exact count. Example: three modes with one unanswered and 2
    // codes shows "≥2".
    val dem = when {
        modeStatuses.isEmpty()      -> "—"
        partial && dtcs.isEmpty()   -> "—"
        partial                     -> "≥${dtcs.size}"
        else                        -> dtcs.size.toString()
    }

    Column(modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            listOf(tr("Ошибки", "Codes"), tr("Самотесты", "Self-tests")).forEachIndexed { index, label ->
                TextButton(
                    onClick = { selectedTab = index },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (selectedTab == index) DesktopTheme.successColor else DesktopTheme.disabledColor
                    )
                ) {
                    Text(label)
                }
            }
            Spacer(Modifier.weight(1f))
            TextButton(onClick = { selectedTab = 2 }) {
                Text(
                    tr("Стоп-кадры", "Freeze frames"),
                    color = if (selectedTab == 2) DesktopTheme.successColor else DesktopTheme.disabledColor
                )
            }
        }

        // Drawn on top of whichever page is active. The second callback closes the dialog and
        // switches the page to REPORTS. That page only shows while sub-tab 0 is selected.
        openReportId?.let { reportId ->
            ReportViewerDialog(
                reportId,
                session,
                demo,
                dtc,
                { openReportId = null },
                {
                    openReportId = null
                    tab = DtcPage.REPORTS
                }
            )
        }

        // The form replaces the whole page. return@Column skips the code list and its dialogs for
        // this composition. The freeze frame and self-test sub-tabs never reach this branch.
        if (selectedTab == 0 && tab == DtcPage.FORM) {
            val draft = selectedDtc
            if (draft != null) {
                DtcReportForm(
                    Modifier.fillMaxWidth().weight(1f),
                    draft,
                    demo,
                    account,
                    dtc,
                    { tab = DtcPage.MAIN },
                    onAccount,
                    { reportId ->
                        reportsNotice = reportId
                        // Reloads the list so the just-submitted report appears, with its id as
                        // the notice.
                        reportsRefresh++
                        tab = DtcPage.REPORTS
                    },
                    {
                        // Same jump to the reports page, but with no notice.
                        reportsNotice = null
                        reportsRefresh++
                        tab = DtcPage.REPORTS
                    }
                )
                // Exits the Column lambda only, so the tab row and any open report dialog above
                // stay visible.
                return@Column
            }
            // The form has nothing to show without a draft.
            tab = DtcPage.MAIN
        }

        if (selectedTab == 0 && tab == DtcPage.REPORTS) {
            ReportsScreen(
                Modifier.fillMaxWidth().weight(1f),
                session,
                demo,
                account,
                dtc,
                reportsRefresh,
                reportsNotice,
                {
                    // Clears the notice so it does not reappear the next time the page opens.
                    reportsNotice = null
                    tab = DtcPage.MAIN
                },
                onAccount,
                { openReportId = it }
            )
        } else if (selectedTab != 0) {
            // Sub-tab 2 selects freeze frames and any other non-zero tab selects self-tests. The
            // last argument is true only while connected.
            ObdTestsPanel(
                Modifier.fillMaxWidth().weight(1f),
                session,
                if (selectedTab == 2) DiagnosticMode.FREEZE_FRAME else DiagnosticMode.SELF_TESTS,
                conn == ConnectionState.Connected
            )
        } else {
            Text(
                "DTC",
                color = DesktopTheme.onSurfaceColor,
                fontSize = 26.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = DesktopTheme.fontFamily
            )
            Spacer(Modifier.height(6.dp))
            Text(
                "DTC memory · stored / pending / permanent",
                color = DesktopTheme.disabledColor,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(6.dp))
            Text(
                tr(
                    "Стандартный OBD-II: двигатель и связанные системы силового агрегата. ",
                    "Standard OBD-II: engine and related powertrain systems. "
                ) + tr(
                    "Фирменные ошибки производителя могут быть недоступны. Полное сканирование всех блоков не выполняется.",
                    "Manufacturer-specific codes may be unavailable. A full scan of all modules is not performed."
                ),
                color = DesktopTheme.disabledColor,
                fontSize = 12.sp,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                DtcSummary(Modifier.weight(1f), tr("Всего", "Total"), dem, DesktopTheme.onSurfaceColor)
                // Mode keys are OBD service numbers in decimal: 3 is service 03, 7 is 07 and 10 is
                // 0A. They must match the keys used in modeStatuses elsewhere on this screen.
                DtcSummary(Modifier.weight(1f), tr("Сохранённые", "Stored"), modeCountLabel(modeStatuses, 3), DesktopTheme.dividerColor)
                DtcSummary(Modifier.weight(1f), tr("Ожидающие", "Pending"), modeCountLabel(modeStatuses, 7), DesktopTheme.borderColor)
                DtcSummary(Modifier.weight(1f), tr("Постоянные", "Permanent"), modeCountLabel(modeStatuses, 10), DesktopTheme.successColor)
            }
            Spacer(Modifier.height(16.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Scan and Clear share one rule: a live connection and no scan already running.
                Button(
                    onClick = { session.readDtcs() },
                    modifier = Modifier.height(40.dp),
                    enabled = conn == ConnectionState.Connected && !scanInProgress,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DesktopTheme.successColor,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp)
                ) {
                    Text(tr("Сканировать", "Scan"))
                }

                // Only opens the confirmation. Erasing happens in the dialog's confirm button.
                Button(
                    onClick = { confirmClear = true },
                    modifier = Modifier.height(40.dp),
                    enabled = conn == ConnectionState.Connected && !scanInProgress,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DesktopTheme.borderColor.copy(alpha = 0.85f),
                        contentColor = DesktopTheme.backgroundColor
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp)
                ) {
                    Text(tr("Стереть ошибки", "Clear codes"))
                }

                // The summary is built once, at click time. Later scans do not change the open
                // dialog. The button stays disabled while a PDF export runs, so at most one export
                // starts from here.
                Button(
                    onClick = { summaryReport = session.buildSummaryReport() },
                    modifier = Modifier.height(40.dp),
                    enabled = dtcs.isNotEmpty() && !scanInProgress && !freezeState.inProgress && !pdfInProgress,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DesktopTheme.surfaceColor,
                        contentColor = DesktopTheme.onSurfaceColor
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp)
                ) {
                    Text(tr("Сводка", "Summary"))
                }

                // The border colour repeats this condition, so both must change together.
                val formEnabled = dtcs.isNotEmpty() && !scanInProgress && !freezeState.inProgress
                Button(
                    onClick = {
                        selectedDtc = session.createReportDraft(dtcs, freezeState)
                        tab = DtcPage.FORM
                    },
                    modifier = Modifier.height(40.dp),
                    enabled = formEnabled,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DesktopTheme.surfaceColor,
                        contentColor = DesktopTheme.onSurfaceColor,
                        disabledContainerColor = DesktopTheme.surfaceColor.copy(alpha = 0.6f),
                        disabledContentColor = DesktopTheme.disabledColor
                    ),
                    border = BorderStroke(
                        1.dp,
                        if (dtcs.isNotEmpty() && !scanInProgress && !freezeState.inProgress) DesktopTheme.successColor
                        else DesktopTheme.secondaryVariantColor
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp)
                ) {
                    Text(tr("Создать отчёт", "Create report"))
                }

                // Always enabled, even offline. It clears the stale notice and forces a reload.
                TextButton(
                    onClick = {
                        reportsNotice = null
                        reportsRefresh++
                        tab = DtcPage.REPORTS
                    },
                    modifier = Modifier.height(40.dp),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp)
                ) {
                    Text(tr("Отчёты", "Reports"))
                }
            }

            // While exporting, the previous PDF or copy message is hidden rather than cleared.
            if (pdfInProgress) {
                Spacer(Modifier.height(8.dp))
                Text(
                    tr("Создание PDF…", "Creating PDF…"),
                    color = DesktopTheme.successColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            } else {
                pdfMessage?.let { message ->
                    Spacer(Modifier.height(8.dp))
                    Text(
                        message,
                        color = if (pdfFailed) DesktopTheme.dividerColor else DesktopTheme.hintColor,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }
            }

            summaryReport?.let { report ->
                AlertDialog(
                    onDismissRequest = { summaryReport = null },
                    confirmButton = {
                        TextButton(onClick = {
                            summaryReport = null
                            pdfInProgress = true
                            pdfMessage = null
                            scope.launch {
                                // A null result means success. Any returned string is shown as the
                                // error text in danger colour.
                                val error = session.exportPdf(report)
                                pdfFailed = error != null
                                pdfMessage = error ?: tr("PDF сохранён", "PDF saved")
                                // Reset last, so the message is already set when the progress line
                                // disappears.
                                pdfInProgress = false
                            }
                        }) {
                            Text(tr("Сохранить PDF", "Save PDF"))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = {
                            clipboardManager.setText(AnnotatedString(report.text))
                            pdfFailed = false
                            pdfMessage = tr("Отчёт скопирован", "Report copied")
                            summaryReport = null
                        }) {
                            Text(tr("Копировать", "Copy"))
                        }
                    },
                    title = { Text(tr("Сводка по ошибкам", "DTC summary")) },
                    text = { Text(tr("Сохранить сводку в PDF или скопировать текст?", "Save the summary as PDF or copy the text?")) },
                    containerColor = DesktopTheme.surfaceColor
                )
            }

            // Closes the dialog before clearing. The clear result shows through modeStatuses and
            // dtcs, not here.
            if (confirmClear) {
                AlertDialog(
                    onDismissRequest = { confirmClear = false },
                    confirmButton = {
                        TextButton(onClick = {
                            confirmClear = false
                            session.clearDtcs()
                        }) {
                            Text(tr("Стереть", "Clear"))
                        }
                    },
                    dismissButton = {
                        TextButton(onClick = { confirmClear = false }) {
                            Text(tr("Отмена", "Cancel"))
                        }
                    },
                    title = { Text(tr("Стереть ошибки?", "Clear codes?")) },
                    text = { Text(tr("Сохранённые и ожидающие коды будут удалены из ЭБУ.", "Stored and pending codes will be erased from the ECU.")) },
                    containerColor = DesktopTheme.surfaceColor
                )
            }

            Spacer(Modifier.height(12.dp))

            if (scanInProgress) {
                Text(
                    tr("Чтение DTC через J2534…", "Reading DTCs over J2534…"),
                    color = DesktopTheme.successColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            } else if (modeStatuses.isNotEmpty()) {
                // Keys of modes whose ECU reply was not confirmed. Any entry turns the summary
                // line warning-coloured.
                val unanswered = modeStatuses.filterValues { !it.answered }.keys
                val permanent = modeStatuses[10]
                val summary = if (unanswered.isNotEmpty()) {
                    // Keys print as two-digit hex, so key 10 appears as "0A", matching the service
                    // labels in the other messages.
                    tr(
                        "Сканирование неполное: результат для " +
                            unanswered.joinToString { "%02X".format(it) } +
                            " не подтверждён полностью.",
                        "Incomplete scan: the result for " +
                            unanswered.joinToString { "%02X".format(it) } +
                            " is not fully confirmed."
                    )
                } else if (permanent?.unsupported == true) {
                    tr(
                        "Прочитано: 03 сохранённые, 07 ожидающие. 0A постоянные — не поддерживается ЭБУ",
                        "Read: 03 stored, 07 pending. 0A permanent — not supported by the ECU"
                    )
                } else {
                    tr(
                        "Прочитано: 03 сохранённые, 07 ожидающие, 0A постоянные",
                        "Read: 03 stored, 07 pending, 0A permanent"
                    )
                }
                Text(
                    summary,
                    color = if (unanswered.isEmpty()) DesktopTheme.disabledColor else DesktopTheme.borderColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )

                // Sorted so ECU lines keep a stable order between recompositions. ECU ids print in
                // hex.
                milStatuses.toSortedMap().forEach { (ecu, status) ->
                    Text(
                        tr(
                            "OBD статус · ECU %X: лампа MIL %s, подтверждённых DTC по PID 01: %d",
                            "OBD status · ECU %X: MIL lamp %s, confirmed DTCs per PID 01: %d"
                        ).format(
                            ecu,
                            if (status.milOn) tr("горит", "on") else tr("не горит", "off"),
                            status.confirmedDtcCount
                        ),
                        color = if (status.milOn) DesktopTheme.borderColor else DesktopTheme.disabledColor,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }

                // Only the stored mode (03) reports ECUs whose code count is below the PID 01
                // figure.
                modeStatuses[3]?.undercountedEcus?.sorted()?.forEach { ecu ->
                    Text(
                        tr(
                            "Сохранённые · ECU %X: Mode 03 вернул меньше кодов, чем сообщает PID 01",
                            "Stored · ECU %X: Mode 03 returned fewer codes than PID 01 reports"
                        ).format(ecu),
                        color = DesktopTheme.borderColor,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }

                // ECUs that answer 03/07 but not 0A are marked unsupported and shown muted, not as
                // warnings.
                permanent?.let { status ->
                    status.ecuResults.toSortedMap().forEach { (ecu, result) ->
                        val unsupported = status.unsupportedEcus.contains(ecu)
                        Text(
                            tr("Постоянные · ECU %X: %s", "Permanent · ECU %X: %s").format(
                                ecu,
                                if (unsupported) tr(
                                    "не поддерживается (ECU отвечает на 03/07, на 0A не отвечает)",
                                    "not supported (the ECU answers 03/07 but not 0A)"
                                ) else result.summary
                            ),
                            color = if (!result.clean && !unsupported) DesktopTheme.borderColor else DesktopTheme.disabledColor,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                }
            }

            // The freeze frame row appears only with codes present and a live connection.
            if (dtcs.isNotEmpty() && conn == ConnectionState.Connected) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The "postponed" text needs in-progress, deferred and CSV recording all true.
                    // Otherwise an in-progress capture shows the reading text. When idle, a state
                    // message wins over the done or not-checked text.
                    val freezeText = when {
                        freezeState.inProgress && freezeState.deferred && csvRecording -> tr(
                            "Автоматическое чтение стоп-кадров отложено на время CSV",
                            "Automatic freeze frame reading is postponed during CSV recording"
                        )
                        freezeState.inProgress -> tr(
                            "Считываем условия возникновения ошибок…",
                            "Reading the conditions of the faults…"
                        )
                        else -> freezeState.message
                            ?: if (freezeState.done) tr("Проверка стоп-кадров завершена", "Freeze frame check complete")
                            else tr("Стоп-кадры ещё не проверены", "Freeze frames not checked yet")
                    }
                    Text(
                        freezeText,
                        Modifier.weight(1f),
                        color = DesktopTheme.disabledColor,
                        fontSize = 12.sp
                    )
                    if (freezeState.inProgress) {
                        // Cancel replaces the check button while a capture runs, so a second
                        // capture cannot start here.
                        TextButton(onClick = session::cancelFreezeCapture) {
                            Text(tr("Отменить", "Cancel"))
                        }
                    } else {
                        // Disabled during a scan so freeze frames are not read at the same time.
                        TextButton(
                            onClick = { session.readFreezeFrames() },
                            enabled = !scanInProgress
                        ) {
                            Text(tr("Проверить стоп-кадры", "Check freeze frames"))
                        }
                    }
                }
            }

            if (conn != ConnectionState.Connected) {
                Text(
                    tr("Подключитесь к автомобилю, чтобы сканировать ошибки", "Connect to a vehicle to scan for codes"),
                    color = DesktopTheme.disabledColor,
                    fontSize = 13.sp
                )
            } else if (dtcs.isEmpty()) {
                // An empty result counts only when all three modes answered.
                val confirmedEmpty = modeStatuses.size == 3 && modeStatuses.values.all { it.answered }
                // The scan check comes first, so an empty list during a scan reads as "Reading…"
                // rather than "No codes found".
                Text(
                    when {
                        scanInProgress -> tr("Идёт чтение…", "Reading…")
                        confirmedEmpty -> tr("Ошибок не найдено", "No codes found")
                        // No statuses means no scan has run yet. The last branch covers a finished
                        // scan with missing or unanswered modes.
                        modeStatuses.isEmpty() -> tr(
                            "Выполните сканирование, чтобы проверить коды",
                            "Run a scan to check for codes"
                        )
                        else -> tr(
                            "Ноль ошибок подтверждён только для сервисов с ответом ECU",
                            "Zero codes is confirmed only for services the ECU answered"
                        )
                    },
                    color = if (confirmedEmpty) DesktopTheme.hintColor else DesktopTheme.disabledColor,
                    fontSize = 14.sp
                )
            } else {
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The first value of each pair is the filter key and must equal a
                    // DtcEntry.kind value. "all" bypasses the filter.
                    listOf(
                        "all" to tr("Все", "All"),
                        "stored" to tr("Сохранённые", "Stored"),
                        "pending" to tr("Ожидающие", "Pending"),
                        "permanent" to tr("Постоянные", "Permanent")
                    ).forEach { (key, label) ->
                        val active = filter == key
                        TextButton(
                            onClick = { filter = key },
                            modifier = Modifier.height(40.dp),
                            shape = RoundedCornerShape(8.dp),
                            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp)
                        ) {
                            Text(label, color = if (active) DesktopTheme.successColor else DesktopTheme.disabledColor)
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // Shows the filtered count over the total. For example, 2 pending out of 5
                    // codes shows "2 / 5".
                    CountBadge("${filtered.size} / ${dtcs.size}")
                }
                Spacer(Modifier.height(8.dp))
                SubtleLazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Lists only filtered entries. The freeze state is passed so each row can show
                    // its captured frame.
                    items(filtered) { entry ->
                        DtcRow(entry, freezeState)
                    }
                }
            }
        }
    }
}
