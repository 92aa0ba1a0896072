package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.power.ReportFiles
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.PowerRunLive
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
@Suppress("FunctionName")
fun PowerAside(
    modifier: Modifier,
    session: DiagnosticController,
    services: StageSession,
    signedIn: Boolean,
    recording: PowerRunLive?,
    onBuild: (String) -> Unit,
    onOpenLog: (String) -> Unit,
    onMyLogs: () -> Unit,
    onRequest: (Int) -> Unit,
    onAccount: () -> Unit
) {
    val logsState by session.logLibrary.state.collectAsState()
    val storeState by services.reportStore.state.collectAsState()
    val liveReports by services.liveReports.state.collectAsState()
    val recordingId = recording?.id

    // Power logs: report files, logs kept in the report store, or logs in the "TXSD Power" folder; newest first.
    val powerFolderId = logsState.folders
        .firstOrNull { it.name.equals("TXSD Power", ignoreCase = true) }
        ?.id
    // Sorting happens before take(8), so the list holds the eight newest matches, not eight
    // arbitrary ones.
    val powerLogs = logsState.logs
        .filter { it.matchesFilter(storeState.reports.keys, powerFolderId) }
        .sortedByDescending { it.recordedAt }
        .take(8)

    SubtleScrollColumn(
        modifier = modifier,
        contentPadding = Modifier.padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        PowerAsideContent(
            powerLogs = powerLogs,
            onMyLogs = onMyLogs,
            recordingId = recordingId,
            onOpenLog = onOpenLog,
            storeState = storeState,
            recording = recording,
            onRequest = onRequest,
            onBuild = onBuild,
            signedIn = signedIn,
            onAccount = onAccount,
            liveReports = liveReports
        )
    }
}

/**
 * The zone is needed to format an Instant, which is shown in the machine's local time.
 */
private val dateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())

/**
 * A log qualifies if any one test passes. The folder test is skipped when no folder is named "TXSD
 * Power", so a log with no folder never matches on a null id.
 */
fun SavedLog.matchesFilter(pinnedIds: Set<String>, powerFolderId: String?): Boolean =
    ReportFiles.isReportFileName(fileName) ||
        id in pinnedIds ||
        (powerFolderId != null && folderId == powerFolderId)

/**
 * Every key not listed here, such as "new", "in_progress" or "processing", maps to SENT.
 */
@Suppress("FunctionName")
fun String.toStatusKind(): ItemStatus = when (this) {
    "done" -> ItemStatus.DONE
    "cancelled" -> ItemStatus.MUTED
    "waiting_user" -> ItemStatus.WAIT
    else -> ItemStatus.SENT
}

/**
 * An unknown key shows the fallback text. If that is blank, the raw key is shown, so the label is
 * never empty unless the key is.
 */
fun statusLabel(statusKey: String, fallback: String): String = when (statusKey) {
    "new" -> localize("Новая", "New")
    "waiting_user" -> localize("Ждём ответ", "Waiting for reply")
    "in_progress" -> localize("В работе", "In progress")
    "processing" -> localize("В обработке", "Processing")
    "done" -> localize("Готово", "Done")
    "cancelled" -> localize("Отмена", "Cancelled")
    else -> fallback.ifBlank { statusKey }
}
