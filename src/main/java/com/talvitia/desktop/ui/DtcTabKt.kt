/*
 * Renders the DTC screen and connects its buttons to a DiagnosticController. DtcTab shows the
 * codes, mode statuses and connection state passed in, plus the freeze data, MIL statuses and
 * running flag it collects from the controller's flows. It keeps its screen state in remembered
 * MutableState holders, and event lambdas pass those holders to small private helpers that write
 * them. Save report builds a DtcReport into summaryReportState, which opens a dialog offering
 * either exportPdf on a coroutine or a clipboard copy; both end by setting pdfMessage and
 * pdfFailed. The AI analysis button snapshots a DtcScan, switches to the form, and the form's
 * callbacks route to the reports page.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.account.AccountState
import com.talvitia.desktop.diagnostics.DiagnosticInfoType
import com.talvitia.desktop.diagnostics.DtcFreezeData
import com.talvitia.desktop.dtc.DtcScan
import com.talvitia.desktop.dtc.SyncConfig
import com.talvitia.desktop.dtc2.DtcReport
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.locale.localize as tr
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.DtcItem
import com.talvitia.desktop.session.DtcModeReadStatus
import com.talvitia.desktop.session.MilStatus
import com.talvitia.desktop.theme.DesktopTheme
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Main DTC screen. Sub-tab 0 switches between three pages held in `tab`: code list, report form
 * and saved reports. Sub-tabs 1 and 2 hand the whole area to diagnosticSnapshotsPanel, sub-tab 1
 * with the ECU information above it. Everything below the tab row fills the remaining height
 * through weight(1f) or a lazy column.
 */
@Composable
fun DtcTab(
    modifier: Modifier,
    dtcs: List<DtcItem>,
    modeStatuses: Map<Int, DtcModeReadStatus>,
    scanInProgress: Boolean,
    conn: ConnectionState,
    session: DiagnosticController,
    demo: Boolean,
    account: AccountState,
    dtc: SyncConfig,
    onAccount: () -> Unit
) {
    // 0 = codes, 1 = self-tests, 2 = freeze frames
    val selectedTabState = remember { mutableStateOf(0) }
    // Delegated view of selectedTabState; the holder itself is still needed because
    // selectAdvancedFrameMode and FrameSelectionLabel take it as a parameter.
    var selectedTab by selectedTabState
    // Page shown under sub-tab 0 (MAIN, FORM or REPORTS); the helpers that switch pages take this
    // holder rather than the delegate.
    val tabState = remember { mutableStateOf(Screen.MAIN) }
    var tab by tabState
    // Draft handed to DtcReportForm; it is written only by openReportForm, just before the page
    // switches to FORM.
    val selectedDtcState = remember { mutableStateOf<DtcScan?>(null) }
    val selectedDtc by selectedDtcState
    // The tab the reports page opens on: 0 = saved PDFs, 1 = AI analyses. The page reads it each
    // time it opens.
    val reportsTab = remember { mutableStateOf(0) }
    // Notice text passed to DtcReportsPage; openReports fills it with the id of a just-submitted
    // report, and every other route to the reports page clears it.
    val reportsNoticeState = remember { mutableStateOf<String?>(null) }
    val reportsNotice by reportsNoticeState
    // Id of the report shown in ReportViewerDialog; any non-null value opens the dialog above
    // whichever page is showing.
    val openReportIdState = remember { mutableStateOf<Int?>(null) }
    var openReportId by openReportIdState
    // The State object is kept as well as the delegate because ReportButtonLabel, openReportForm
    // and ItemList read its value themselves.
    val freezeStateState = session.freezeData.collectAsState()
    val freezeState by freezeStateState
    val milStatuses by session.milStatus.collectAsState()
    // True while the controller is recording CSV; only used to explain why an automatic freeze
    // frame read is waiting.
    val csvRecording by session.running.collectAsState()
    // Compared verbatim with DtcItem.severity. Severities other than the three listed are visible
    // only under "all".
    var filter by remember { mutableStateOf("all") }
    // Non-null or true values of the next holders open dialogs: confirmClear opens the clear
    // confirmation, summaryReport opens the save-format dialog.
    val confirmClearState = remember { mutableStateOf(false) }
    val confirmClear by confirmClearState
    val summaryReportState = remember { mutableStateOf<DtcReport?>(null) }
    val summaryReport by summaryReportState
    // pdfInProgress hides pdfMessage and shows a progress line instead; pdfFailed only picks the
    // colour of pdfMessage.
    val pdfInProgressState = remember { mutableStateOf(false) }
    var pdfInProgress by pdfInProgressState
    val pdfMessageState = remember { mutableStateOf<String?>(null) }
    var pdfMessage by pdfMessageState
    val pdfFailedState = remember { mutableStateOf(false) }
    val pdfFailed by pdfFailedState
    // The scope is tied to this composition, so a PDF export launched in it is cancelled when
    // DtcTab leaves the screen.
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current

    // Example: with codes of severities stored, stored and pending and filter "stored", two items
    // remain and the badge shows "2 / 3".
    val filtered = if (filter == "all") dtcs else dtcs.filter { it.severity == filter }

    // Total shown in the summary card:
    //   no scan yet                            → "—"
    //   some modes unanswered and no codes     → "—"
    //   some modes unanswered                  → "≥N"
    //   otherwise                              → exact count
    val partial = modeStatuses.size == 3 && modeStatuses.values.any { !it.isAnswered }
    // Example: three modes with one unanswered and five codes give "≥5"; three answered modes and
    // five codes give "5".
    val dem = when {
        modeStatuses.isEmpty()      -> "—"
        partial && dtcs.isEmpty()   -> "—"
        partial                     -> "≥${dtcs.size}"
        else                        -> dtcs.size.toString()
    }

    // Every branch below is a child of this Column, so weight(1f) on the form, reports page or
    // code list takes the height left after the tab row.
    Column(modifier) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Only the first two sub-tabs get buttons here; sub-tab 2 is reached through the
            // button on the right of the row.
            listOf(tr("Ошибки", "Codes"), tr("Самотесты", "Self-tests")).forEachIndexed { index, label ->
                TextButton(
                    onClick = { selectedTab = index },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = if (selectedTab == index) DesktopTheme.successColor else DesktopTheme.disabledColor
                    )
                ) {
                    // StatusLabel draws the caption and an underline that is visible only for the
                    // active index.
                    StatusLabel(selectedTab == index, label)
                }
            }
            // The weighted spacer pushes the frame selection button to the far end of the row.
            Spacer(Modifier.weight(1f))
            // Clicking sets selectedTab to 2, so the freeze frame panel replaces the page and this
            // label turns to the accent colour.
            TextButton(onClick = { selectAdvancedFrameMode(selectedTabState) }) {
                FrameSelectionLabel(selectedTabState)
            }
        }

        // The first callback only closes the viewer; the second closes it and also switches the
        // sub-tab 0 page to REPORTS.
        openReportId?.let { reportId ->
            ReportViewerDialog(
                reportId,
                demo,
                dtc,
                { clearSelection(openReportIdState) },
                {
                    openReportId = null
                    tab = Screen.REPORTS
                }
            )
        }

        // The form branch is checked first and returns early, so under sub-tab 0 the FORM page
        // replaces the rest of the screen.
        if (selectedTab == 0 && tab == Screen.FORM) {
            val draft = selectedDtc
            // Reading selectedDtc into a local lets the compiler smart-cast it to non-null for the
            // form call.
            if (draft != null) {
                DtcReportForm(
                    Modifier.fillMaxWidth().weight(1f),
                    draft,
                    demo,
                    account,
                    dtc,
                    { showMainTab(tabState) },
                    onAccount,
                    { reportId ->
                        // Opens the AI analyses, where the just-submitted report appears, with its
                        // id as the notice.
                        openReports(reportsNoticeState, reportsTab, tabState, reportId)
                    },
                    {
                        // Reaching the reports page without a submitted id: notice cleared,
                        // reports tab set to 1, page set to REPORTS.
                        resetReports(reportsNoticeState, reportsTab, tabState)
                    }
                )
                // Leaving the Column lambda here skips the reports page, the snapshot panels and
                // the main page for this composition.
                return@Column
            }
            // The form has nothing to show without a draft.
            tab = Screen.MAIN
        }

        // Reached with tab still FORM only after the draft check above reset it to MAIN, so this
        // test then fails and the main page shows.
        if (selectedTab == 0 && tab == Screen.REPORTS) {
            DtcReportsPage(
                Modifier.fillMaxWidth().weight(1f),
                demo,
                account,
                dtc,
                reportsTab.value,
                reportsNotice,
                {
                    // Closing the reports page clears its notice so a later visit through
                    // showReports or resetReports does not show a stale id.
                    clearTitleAndShowMain(reportsNoticeState, tabState)
                },
                onAccount,
                { setSelectionValue(openReportIdState, it) }
            )
        } else if (selectedTab != 0) {
            // The vehicle information panel sits above the snapshots only for self-tests; both
            // panels get the connection as a plain flag.
            if (selectedTab == 1) vehicleInfoPanel(session, conn == ConnectionState.Connected)
            // Sub-tab 2 maps to FREEZE_FRAME and any other non-zero value to SELF_TESTS.
            diagnosticSnapshotsPanel(
                Modifier.fillMaxWidth().weight(1f),
                session,
                if (selectedTab == 2) DiagnosticInfoType.FREEZE_FRAME else DiagnosticInfoType.SELF_TESTS,
                conn == ConnectionState.Connected
            )
        } else {
            // The main page: header, summary cards, action buttons, dialogs, scan status, freeze
            // frame row and the code list, in that order.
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
                // The total card shows dem, computed above; the other three cards format the
                // status of one OBD mode each.
                DtcSummary(Modifier.weight(1f), tr("Всего", "Total"), dem, DesktopTheme.onSurfaceColor)
                // Keys 3, 7 and 10 are the mode numbers that the scan status text prints in hex as
                // 03, 07 and 0A.
                DtcSummary(Modifier.weight(1f), tr("Сохранённые", "Stored"), formatValue(modeStatuses, 3), DesktopTheme.dividerColor)
                DtcSummary(Modifier.weight(1f), tr("Ожидающие", "Pending"), formatValue(modeStatuses, 7), DesktopTheme.borderColor)
                DtcSummary(Modifier.weight(1f), tr("Постоянные", "Permanent"), formatValue(modeStatuses, 10), DesktopTheme.successColor)
            }
            Spacer(Modifier.height(16.dp))

            Row(
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Scan and clear need a live connection and no scan running; the other buttons
                // depend on the codes already held.
                Button(
                    onClick = { startRead(session) },
                    modifier = Modifier.height(40.dp),
                    enabled = conn == ConnectionState.Connected && !scanInProgress,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DesktopTheme.successColor,
                        contentColor = Color.White
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp)
                ) {
                    DtcTabComposables.scanButton(this)
                }

                // Clear only opens the confirmation dialog; the controller call happens in
                // ConfirmClearButton.
                Button(
                    onClick = { enableFlag(confirmClearState) },
                    modifier = Modifier.height(40.dp),
                    enabled = conn == ConnectionState.Connected && !scanInProgress,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DesktopTheme.borderColor.copy(alpha = 0.85f),
                        contentColor = DesktopTheme.backgroundColor
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp)
                ) {
                    DtcTabComposables.resetButton(this)
                }

                // The save report button is also disabled while a PDF export runs, so a second
                // export cannot start until the first ends.
                Button(
                    onClick = { copyDtcSelection(session, summaryReportState) },
                    modifier = Modifier.height(40.dp),
                    enabled = dtcs.isNotEmpty() && !scanInProgress && !freezeState.reading && !pdfInProgress,
                    shape = RoundedCornerShape(10.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = DesktopTheme.surfaceColor,
                        contentColor = DesktopTheme.onSurfaceColor
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp)
                ) {
                    // While freeze frames are being read the label says so, which explains why the
                    // button is disabled.
                    ReportButtonLabel(freezeStateState)
                }

                // The same three conditions decide the border colour below, so the border turns to
                // the accent colour exactly when the button is enabled.
                val formEnabled = dtcs.isNotEmpty() && !scanInProgress && !freezeState.reading
                Button(
                    onClick = { openReportForm(dtcs, session, freezeStateState, selectedDtcState, tabState) },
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
                        if (dtcs.isNotEmpty() && !scanInProgress && !freezeState.reading) DesktopTheme.successColor
                        else DesktopTheme.secondaryVariantColor
                    ),
                    contentPadding = PaddingValues(horizontal = 18.dp)
                ) {
                    // The label shows the number of distinct codes and, while disabled, the token
                    // cost.
                    ErrorSummarySection(dtcs, formEnabled, account)
                }

                // Always enabled: opens the reports page on the saved PDFs tab with no notice.
                TextButton(
                    onClick = { showReports(reportsNoticeState, reportsTab, tabState) },
                    modifier = Modifier.height(40.dp),
                    shape = RoundedCornerShape(10.dp),
                    contentPadding = PaddingValues(horizontal = 12.dp)
                ) {
                    DtcTabComposables.myReportsButton(this)
                }
            }

            // Progress and result share one line: while exporting, any earlier message is hidden.
            if (pdfInProgress) {
                Spacer(Modifier.height(8.dp))
                Text(
                    tr("Создание PDF…", "Creating PDF…"),
                    color = DesktopTheme.successColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            } else {
                // Set by exportPdf and by CopyReportButton; it stays until the next export or copy
                // changes it.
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

            // Clearing summaryReport before launching closes the dialog at once, while the
            // captured report is still passed to exportPdf.
            summaryReport?.let { report ->
                AlertDialog(
                    onDismissRequest = { dismissReport(summaryReportState) },
                    confirmButton = {
                        TextButton(onClick = {
                            dismissReport(summaryReportState)
                            pdfInProgress = true
                            pdfMessage = null
                            scope.launch {
                                // Failure shows its message in danger colour; exporting is reset
                                // last, so the message is already set when the progress line
                                // disappears.
                                exportPdf(session, report, pdfFailedState, pdfMessageState, pdfInProgressState)
                            }
                        }) {
                            // pdfInProgress is set before launch, so the save report button
                            // disables and the progress line shows in the same recomposition.
                            DtcTabComposables.savePdfButton(this)
                        }
                    },
                    dismissButton = {
                        CopyReportButton(clipboardManager, report, summaryReportState, pdfFailedState, pdfMessageState)
                    },
                    title = DtcTabComposables.saveReportButton,
                    text = DtcTabComposables.chooseFormatText,
                    containerColor = DesktopTheme.surfaceColor
                )
            }

            // Confirming closes the dialog and asks the controller to clear codes; cancelling or
            // dismissing only closes it.
            if (confirmClear) {
                AlertDialog(
                    onDismissRequest = { closeClearDialog(confirmClearState) },
                    confirmButton = { ConfirmClearButton(session, confirmClearState) },
                    dismissButton = { CancelClearButton(confirmClearState) },
                    title = DtcTabComposables.clearCodesPrompt,
                    text = DtcTabComposables.deleteDtcWarning,
                    containerColor = DesktopTheme.surfaceColor
                )
            }

            Spacer(Modifier.height(12.dp))

            // The scan status block shows only after at least one mode has a status, and is
            // replaced by a progress line during a scan.
            if (scanInProgress) {
                Text(
                    tr("Чтение DTC через J2534…", "Reading DTCs over J2534…"),
                    color = DesktopTheme.successColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )
            } else if (modeStatuses.isNotEmpty()) {
                // Mode keys whose read is not answered; example: keys 7 and 10 print as "07, 0A"
                // in the incomplete scan text.
                val unanswered = modeStatuses.filterValues { !it.isAnswered }.keys
                // Mode 10 holds the permanent codes; a missing entry skips both the unsupported
                // text and the per-ECU permanent lines.
                val permanent = modeStatuses[10]
                val summary = if (unanswered.isNotEmpty()) {
                    tr(
                        "Сканирование неполное: результат для " +
                            unanswered.joinToString { "%02X".format(it) } +
                            " не подтверждён полностью.",
                        "Incomplete scan: the result for " +
                            unanswered.joinToString { "%02X".format(it) } +
                            " is not fully confirmed."
                    )
                } else if (permanent?.isAllUnsupported == true) {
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
                // The line uses the warning colour only when some mode is unanswered.
                Text(
                    summary,
                    color = if (unanswered.isEmpty()) DesktopTheme.disabledColor else DesktopTheme.borderColor,
                    fontSize = 12.sp,
                    lineHeight = 18.sp
                )

                // Sorting by ECU key gives a stable order between recompositions; %X prints the
                // ECU key in hex, so 2024 shows as 7E8.
                milStatuses.toSortedMap().forEach { (ecu, status) ->
                    Text(
                        tr(
                            "OBD статус · ECU %X: лампа MIL %s, подтверждённых DTC по PID 01: %d",
                            "OBD status · ECU %X: MIL lamp %s, confirmed DTCs per PID 01: %d"
                        ).format(
                            ecu,
                            if (status.milOn) tr("горит", "on") else tr("не горит", "off"),
                            status.dtcCount
                        ),
                        color = if (status.milOn) DesktopTheme.borderColor else DesktopTheme.disabledColor,
                        fontSize = 12.sp,
                        lineHeight = 18.sp
                    )
                }

                // One line per ECU listed as a mismatch in the mode 3 status, in ascending key
                // order.
                modeStatuses[3]?.countMismatchEcus?.sorted()?.forEach { ecu ->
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

                // Every ECU with a permanent mode result gets a line, but ECUs in
                // silentUnsupportedEcus show the unsupported text instead of the result
                // description.
                permanent?.let { status ->
                    status.ecuStatuses.toSortedMap().forEach { (ecu, result) ->
                        val unsupported = status.silentUnsupportedEcus.contains(ecu)
                        // Warning colour marks an ECU whose permanent read was neither read nor
                        // unsupported and that is not silently unsupported.
                        Text(
                            tr("Постоянные · ECU %X: %s", "Permanent · ECU %X: %s").format(
                                ecu,
                                if (unsupported) tr(
                                    "не поддерживается (ECU отвечает на 03/07, на 0A не отвечает)",
                                    "not supported (the ECU answers 03/07 but not 0A)"
                                ) else result.description
                            ),
                            color = if (!result.isReadOrUnsupported && !unsupported) DesktopTheme.borderColor else DesktopTheme.disabledColor,
                            fontSize = 12.sp,
                            lineHeight = 18.sp
                        )
                    }
                }
            }

            // The freeze frame row needs codes and a live connection, because refreshing sends a
            // request to the vehicle.
            if (dtcs.isNotEmpty() && conn == ConnectionState.Connected) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The first matching case wins: an automatic read postponed by CSV recording,
                    // then any read in progress, then the controller's notice, then the checked
                    // flag.
                    val freezeText = when {
                        freezeState.reading && freezeState.automatic && csvRecording -> tr(
                            "Автоматическое чтение стоп-кадров отложено на время CSV",
                            "Automatic freeze frame reading is postponed during CSV recording"
                        )
                        freezeState.reading -> tr(
                            "Считываем условия возникновения ошибок…",
                            "Reading the conditions of the faults…"
                        )
                        else -> freezeState.notice
                            ?: if (freezeState.checked) tr("Проверка стоп-кадров завершена", "Freeze frame check complete")
                            else tr("Стоп-кадры ещё не проверены", "Freeze frames not checked yet")
                    }
                    // The weighted text fills the row so the action button stays at the right end.
                    Text(
                        freezeText,
                        Modifier.weight(1f),
                        color = DesktopTheme.disabledColor,
                        fontSize = 12.sp
                    )
                    // During a read the button cancels it; otherwise it requests freeze frames
                    // again, except while a scan runs.
                    if (freezeState.reading) {
                        TextButton(onClick = session::cancelDiagnosticRead) {
                            DtcTabComposables.cancelDialogButton(this)
                        }
                    } else {
                        TextButton(
                            onClick = { session.requestFreezeFrame(0) },
                            enabled = !scanInProgress
                        ) {
                            DtcTabComposables.refreshFreezeFramesButton(this)
                        }
                    }
                }
            }

            // Disconnected takes priority over any codes still held, so no list is shown without a
            // connection.
            if (conn != ConnectionState.Connected) {
                Text(
                    tr("Подключитесь к автомобилю, чтобы сканировать ошибки", "Connect to a vehicle to scan for codes"),
                    color = DesktopTheme.disabledColor,
                    fontSize = 13.sp
                )
            } else if (dtcs.isEmpty()) {
                // An empty result counts only when all three modes answered.
                val confirmedEmpty = modeStatuses.size == 3 && modeStatuses.values.all { it.isAnswered }
                // Scanning is checked first, so a scan in progress never shows a result from the
                // previous statuses.
                Text(
                    when {
                        scanInProgress -> tr("Идёт чтение…", "Reading…")
                        confirmedEmpty -> tr("Ошибок не найдено", "No codes found")
                        // No mode status at all means no scan has run yet; any other case left
                        // over is a partial answer with no codes.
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
                    // DtcItem.severity value. "all" bypasses the filter.
                    listOf(
                        "all" to tr("Все", "All"),
                        "stored" to tr("Сохранённые", "Stored"),
                        "pending" to tr("Ожидающие", "Pending"),
                        "permanent" to tr("Постоянные", "Permanent")
                    ).forEach { (key, label) ->
                        val active = filter == key
                        // The active filter's label is drawn in the accent colour; clicking only
                        // changes the filter, the codes stay the same.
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
                    // Shows the filtered count over the total, for example "2 / 5".
                    CountBadge("${filtered.size} / ${dtcs.size}")
                }
                Spacer(Modifier.height(8.dp))
                // Weighted so the list takes the remaining height and scrolls inside it instead of
                // growing the column.
                SubtleLazyColumn(
                    modifier = Modifier.weight(1f).fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    // Each card also gets the current freeze data so it can show its conditions.
                    ItemList(filtered, freezeStateState)
                }
            }
        }
    }
}

/**
 * One summary card: a small label over a large value in the given accent colour, at least 76 dp
 * high so cards with short values line up.
 */
@Composable
internal fun DtcSummary(
    modifier: Modifier,
    label: String,
    value: String,
    accent: Color
) {
    Column(
        modifier = modifier
            .heightIn(min = 76.dp)
            .background(DesktopTheme.primaryVariantColor, RoundedCornerShape(12.dp))
            .border(1.dp, DesktopTheme.secondaryVariantColor.copy(alpha = 0.35f), RoundedCornerShape(12.dp))
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = label,
            color = DesktopTheme.onErrorColor,
            fontSize = 12.sp,
            lineHeight = 16.sp
        )
        Text(
            text = value,
            color = accent,
            fontSize = 22.sp,
            lineHeight = 28.sp,
            fontWeight = FontWeight.SemiBold,
            fontFamily = DesktopTheme.baseFontFamily
        )
    }
}

// ─── State accessors ──────────────────────────────────────────────

private fun getIntState(state: MutableState<Int>) = state.value
/**
 * These wrappers only read or write .value; a write from a click handler makes every composable
 * that reads the same state recompose.
 */
private fun setIntState(state: MutableState<Int>, value: Int) { state.value = value }
private fun getTab(state: MutableState<Screen>) = state.value
private fun setTab(state: MutableState<Screen>, value: Screen) { state.value = value }
private fun getReport(state: MutableState<DtcScan?>) = state.value
private fun setReport(state: MutableState<DtcScan?>, value: DtcScan) { state.value = value }
private fun getFrameIndex(state: MutableState<Int>) = state.value
private fun setFrameIndex(state: MutableState<Int>, value: Int) { state.value = value }
private fun getTitle(state: MutableState<String?>) = state.value
private fun setTitle(state: MutableState<String?>, value: String?) { state.value = value }
private fun getNullableInt(state: MutableState<Int?>) = state.value
private fun setNullableInt(state: MutableState<Int?>, value: Int?) { state.value = value }
private fun getLoadState(state: State<DtcFreezeData>) = state.value
private fun getFrameMap(state: State<Map<Int, MilStatus>>) = state.value
private fun isFreezing(state: State<Boolean>) = state.value
private fun getFileName(state: MutableState<String>) = state.value
private fun setFileName(state: MutableState<String>, value: String) { state.value = value }
private fun isEnabled(state: MutableState<Boolean>) = state.value
private fun setEnabled(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSelectedDtc(state: MutableState<DtcReport?>) = state.value
private fun setSelectedDtc(state: MutableState<DtcReport?>, value: DtcReport?) { state.value = value }
private fun isAdvanced(state: MutableState<Boolean>) = state.value
private fun setAdvanced(state: MutableState<Boolean>, value: Boolean) { state.value = value }
private fun getSearchText(state: MutableState<String>) = state.value
private fun setSearchText(state: MutableState<String>, value: String) { state.value = value }
private fun isExpanded(state: MutableState<Boolean>) = state.value
private fun setExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

/**
 * Mode cell of a summary card: "—" when the mode is absent or no ECU responded, else the code
 * count.
 */
private fun formatValue(modeStatuses: Map<Int, DtcModeReadStatus>, mode: Int): String {
            val status = modeStatuses[mode] ?: return "—"
            // Zero or negative responses both count as no answer, so an answered mode with no
            // responding ECU still shows "—".
            if (status.ecuResponses <= 0) return "—"
            // Example: codeCount 2 with isFullySilent false gives "≥2"; with isFullySilent true it
            // gives "2".
            val prefix = if (status.isFullySilent) "" else "≥"
            return "${prefix}${status.codeCount}"
}

private fun applyIntState(value: Int, state: MutableState<Int>) {
    state.value = value
}

// ─── Button labels ──────────────────────────────────────────────

@Composable
private fun RowScope.DtcLabel(label: String) {
                                        Text(
                                            text = label,
                                        )
}

/**
 * Writes sub-tab 2 through the same holder the tab row reads, so the frame panel opens on the next
 * recomposition.
 */
private fun selectAdvancedFrameMode(frameSelectionMode: MutableState<Int>) {
    setIntState(frameSelectionMode, 2)
}

/**
 * Lit while sub-tab 2 is showing, matching the underline colour of the other sub-tab captions.
 */
@Composable
private fun RowScope.FrameSelectionLabel(frameSelectionMode: MutableState<Int>) {
                        Text(
                            text = localize(
                                "Дополнительно: выбор кадра",
                                "Advanced: frame selection",
                            ),
                            color = if (getIntState(frameSelectionMode) == 2) DesktopTheme.successColor else DesktopTheme.onErrorColor,
                        )
}

// ─── DtcTab event handlers ─────────────────────────────────────

private fun resetTab(dtcScanStatus: MutableState<Int?>, screenTab: MutableState<Screen>) {
    setNullableInt(dtcScanStatus, null)
    setTab(screenTab, Screen.MAIN)
}

/**
 * Used as the form's back action; the draft in selectedDtcState is kept, not cleared.
 */
private fun showMainTab(screenTab: MutableState<Screen>) {
    setTab(screenTab, Screen.MAIN)
}

/**
 * The string is stored as the reports notice, the reports tab is set to 1 and the page to REPORTS,
 * all before the next recomposition.
 */
private fun openReports(selectedReportTab: MutableState<String?>, frameSelectionMode: MutableState<Int>, screenTab: MutableState<Screen>, tab: String) {
    setTitle(selectedReportTab, tab)
    setFrameIndex(frameSelectionMode, 1)
    setTab(screenTab, Screen.REPORTS)
}

/**
 * Same as openReports but with no notice, so the AI analyses tab opens without a highlighted
 * report.
 */
private fun resetReports(selectedReportTab: MutableState<String?>, frameSelectionMode: MutableState<Int>, screenTab: MutableState<Screen>) {
    setTitle(selectedReportTab, null)
    setFrameIndex(frameSelectionMode, 1)
    setTab(screenTab, Screen.REPORTS)
}

/**
 * Leaves reportsTab as it is; every route to the reports page sets it again before opening.
 */
private fun clearTitleAndShowMain(selectedReportTab: MutableState<String?>, screenTab: MutableState<Screen>) {
    setTitle(selectedReportTab, null)
    setTab(screenTab, Screen.MAIN)
}

/**
 * Any non-null id opens ReportViewerDialog, which sets it back to null when closed.
 */
private fun setSelectionValue(dtcScanStatus: MutableState<Int?>, value: Int) {
    setNullableInt(dtcScanStatus, value)
}

/**
 * Only starts the read; progress and results come back through scanInProgress, dtcs and
 * modeStatuses.
 */
private fun startRead(controller: DiagnosticController) {
    controller.readDtcs()
}

/**
 * Sets the flag that opens the clear confirmation dialog.
 */
private fun enableFlag(dtcScanMode: MutableState<Boolean>) {
    setEnabled(dtcScanMode, true)
}

/**
 * The built report is stored, not copied; a non-null value opens the save-format dialog in DtcTab.
 */
private fun copyDtcSelection(controller: DiagnosticController, selectedDtc: MutableState<DtcReport?>) {
    setSelectedDtc(selectedDtc, controller.buildReport())
}

/**
 * Closing the viewer only clears the id; the current page stays.
 */
private fun clearSelection(selectedDtc: MutableState<Int?>) {
    setNullableInt(selectedDtc, null)
}

/**
 * Reads the freeze data value at composition, so the label follows the reading flag as it changes.
 */
@Composable
private fun RowScope.ReportButtonLabel(unit: State<DtcFreezeData>) {
                        Text(
                            text = if (getLoadState(unit).reading) {
                                localize("Считываем стоп-кадры…", "Reading freeze frames…")
                            } else {
                                localize("Сохранить отчёт", "Save report")
                            },
                        )
}

// Builds the report from the current controller data and switches to the report form.
private fun openReportForm(
    dtcs: List<DtcItem>,
    controller: DiagnosticController,
    loadState: State<DtcFreezeData>,
    report: MutableState<DtcScan?>,
    screenTab: MutableState<Screen>
) {
    // The scan snapshot takes the VIN, the CALIDs, the protocol and freeze data as they are now.
    // Later controller changes do not reach it until this runs again.
    setReport(
        report,
        DtcScan.build(
            dtcs,
            controller.vin.value,
            controller.ecuAddresses.value,
            controller.protocolName.value,
            getLoadState(loadState)
        )
    )
    // The draft is written first, so the form branch sees a non-null draft; with no draft that
    // branch sends the screen back to MAIN.
    setTab(screenTab, Screen.FORM)
}

// Header of the AI analysis block; shows the token cost while the analysis is not yet available.
@Composable
private fun ErrorSummarySection(
    items: List<DtcItem>,
    enabled: Boolean,
    account: AccountState,
) {
    // The count uses distinct codes, so one code reported by two ECUs or with two severities
    // counts once.
    Text(
        localize(
            "ИИ-анализ ошибок (${items.map { it.code }.distinct().size})",
            "AI error analysis (${items.map { it.code }.distinct().size})",
        )
    )
    // The cost badge shows only while the button is disabled.
    if (!enabled) {
        // Without an entitlement, or with no cost in it, the badge shows 2.
        val minCost = account.entitlement?.dtcCost ?: 2L
        Spacer(Modifier.width(8.dp))
        Text(
            localize("$minCost Т", "$minCost T"),
            modifier = Modifier
                .background(DesktopTheme.borderColor.copy(alpha = 0.1f), RoundedCornerShape(12.dp))
                .padding(horizontal = 8.dp, vertical = 3.dp),
            color = DesktopTheme.borderColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * The freeze data value is read once for each item as it is composed and passed to the card as a
 * plain value.
 */
private fun LazyListScope.ItemList(list: List<DtcItem>, state: State<DtcFreezeData>) {
    // The key joins ECU, code and severity because one code can show up from several ECUs or
    // with several severities. Two items equal in all three would give duplicate keys, which the
    // lazy list rejects.
    items(list, key = { "${it.ecuId}:${it.code}:${it.severity}" }) { item ->
        DtcFreezeCard(item, state.value)
    }
}

// Tab caption with an underline indicator for the selected tab.
@Composable
private fun StatusLabel(isActive: Boolean, label: String) {
    Column(
        verticalArrangement = Arrangement.spacedBy(5.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            label,
            color = if (isActive) DesktopTheme.successColor else DesktopTheme.onErrorColor,
            fontSize = 12.sp,
            fontWeight = if (isActive) FontWeight.SemiBold else FontWeight.Normal,
            lineHeight = 18.sp,
        )
        // The underline keeps its size when inactive and is only transparent, so switching tabs
        // does not shift the caption.
        Box(
            Modifier
                .width(24.dp)
                .height(2.dp)
                .background(
                    if (isActive) DesktopTheme.successColor else Color.Transparent,
                    RoundedCornerShape(1.dp),
                )
        )
    }
}

/**
 * Opens the reports page on tab 0 with no notice, regardless of the page it was last left on.
 */
private fun showReports(
    selected: MutableState<String?>,
    page: MutableState<Int>,
    section: MutableState<Screen>,
) {
    selected.value = null
    page.value = 0
    section.value = Screen.REPORTS
}

/**
 * Clearing the report closes the save-format dialog; nothing is exported.
 */
private fun dismissReport(pendingReport: MutableState<DtcReport?>) {
    pendingReport.value = null
}

@Composable
private fun CopyReportButton(
    clipboard: ClipboardManager,
    report: DtcReport,
    shownReport: MutableState<DtcReport?>,
    reportOpen: MutableState<Boolean>,
    message: MutableState<String?>,
) {
    // The click lambda is remembered per clipboard and report; it copies the report text, closes
    // the dialog, clears the failure flag and shows the copied message.
    TextButton(onClick = remember(clipboard, report) {
        {
            clipboard.setText(AnnotatedString(report.buildReportText()))
            // In DtcTab the fourth argument is pdfFailedState, so the copied message that follows
            // is shown in the normal colour.
            shownReport.value = null
            reportOpen.value = false
            message.value = localize("Отчёт скопирован", "Report copied")
        }
    }) {
        DtcTabComposables.copyTextButton(this)
    }
}

private fun closeClearDialog(showClearDialog: MutableState<Boolean>) {
    showClearDialog.value = false
}

@Composable
private fun ConfirmClearButton(controller: DiagnosticController, showClearDialog: MutableState<Boolean>) {
    // The dialog closes before the controller is asked to clear, so it is gone whatever clearDtcs
    // does next.
    TextButton(onClick = remember(controller) {
        {
            showClearDialog.value = false
            controller.clearDtcs()
        }
    }) {
        DtcTabComposables.clearButton(this)
    }
}

@Composable
private fun CancelClearButton(showClearDialog: MutableState<Boolean>) {
    // Only closes the dialog; no controller call is made.
    TextButton(onClick = remember { { showClearDialog.value = false } }) {
        DtcTabComposables.cancelButton(this)
    }
}

private fun formatMode(mode: Int): CharSequence = "Mode %02X".format(mode)


private fun selectCode(code: String, selectedCode: MutableState<String>) {
    selectedCode.value = code
}

/**
 * Saves the report as a PDF and reports the outcome through [message];
 * cancellation is passed on, and [exporting] is always reset at the end.
 */
internal suspend fun exportPdf(
    controller: DiagnosticController,
    report: DtcReport,
    expanded: MutableState<Boolean>,
    message: MutableState<String?>,
    exporting: MutableState<Boolean>
) {
    // The outer finally clears the exporting flag after success, failure and cancellation alike.
    try {
        try {
            // Runs the controller's save on the IO dispatcher and resumes here with the saved
            // file's path.
            val path = saveReportOnIo(controller, report)
            // In DtcTab the expanded holder is pdfFailedState, so false here shows the saved
            // message in the normal colour.
            setExpanded(expanded, false)
            setTitle(
                message,
                localize(
                    "PDF сохранён: ${path.fileName} · открыть папку: «Мои отчёты»",
                    "PDF saved: ${path.fileName} · open the folder: My reports",
                ),
            )
        } catch (e: CancellationException) {
            // Rethrown before the general handler so cancellation ends the coroutine instead of
            // showing as a save failure.
            throw e
        } catch (e: Exception) {
            // True here makes DtcTab show the message in the danger colour; the exception message
            // is also written to the controller log.
            setExpanded(expanded, true)
            setTitle(message, localize("Не удалось сохранить PDF: ${e.message}", "Could not save the PDF: ${e.message}"))
            controller.log("DTC PDF: ${e.message}")
        }
    } finally {
        // Reset last, so the progress line gives way to a message that is already set.
        setEnabled(exporting, false)
    }
}

/** Saves the report as a PDF on the IO dispatcher. */
internal suspend fun saveReportOnIo(controller: DiagnosticController, report: DtcReport): Path =
    withContext(Dispatchers.IO) { controller.saveReport(report) }
