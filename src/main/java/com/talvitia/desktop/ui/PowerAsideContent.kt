/*
 * Renders the side panel of power runs and graph requests. Each saved log is matched by id against
 * the store's run records to find its request id, car label and row count. That gives each card
 * one status chip and at most one action link. The live run uses the recording's row count
 * instead. The request list is shown only when both sign-in flags allow it, and it shows an error,
 * a loading or empty hint, and one row per request. The status helpers at the end map a server
 * status key to a chip kind and a localized label, and RequestRow and the request dialog both use
 * them.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.RecordingStatus
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.power.PowerRequest
import com.talvitia.desktop.power.PowerRequestsState
import com.talvitia.desktop.power.PowerStoreState
import com.talvitia.desktop.power.ReportFiles
import com.talvitia.desktop.session.PowerRunLive
import com.talvitia.desktop.theme.DesktopTheme
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The side panel's body: the power logs with their request state and actions, then the user's
 * graph requests (or the way to sign in for them).
 */
@Composable
fun PowerAsideContent(
    powerLogs: List<SavedLog>,
    onMyLogs: () -> Unit,
    recordingId: String?,
    onOpenLog: (String) -> Unit,
    storeState: PowerStoreState,
    recording: PowerRunLive?,
    onRequest: (Int) -> Unit,
    onBuild: (String) -> Unit,
    signedIn: Boolean,
    onAccount: () -> Unit,
    liveReports: PowerRequestsState,
) {
    // The upper block holds the heading row, then either the empty hint or one card per saved log.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PowerHeading(localize("Логи замеров", "Run logs"))
            Spacer(Modifier.weight(1f))
            PowerLink(localize("Все логи TXSD", "All TXSD logs"), onClick = onMyLogs)
        }
        // An empty list shows only the hint, and the "All TXSD logs" link above stays usable.
        if (powerLogs.isEmpty()) {
            Text(
                localize("Замеров пока нет. Логи сохраняются в My Logs → «TXSD Power».", "No runs yet. Logs are saved to My Logs → \"TXSD Power\"."),
                color = DesktopTheme.onErrorColor,
                fontSize = 12.sp,
                lineHeight = 17.sp,
            )
        } else {
            powerLogs.forEach { run ->
                val record = storeState.runs[run.id]
                val requestId = record?.requestId
                Column(
                    modifier = Modifier.fillMaxWidth()
                        .background(DesktopTheme.secondaryColor, RoundedCornerShape(12.dp))
                        // Missing files and the run being recorded cannot be opened.
                        .clickable(enabled = !run.missing && run.id != recordingId, role = Role.Button) { onOpenLog(run.id) }
                        .padding(12.dp),
                    verticalArrangement = Arrangement.spacedBy(5.dp),
                ) {
                    Text(run.fileName, color = DesktopTheme.onSurfaceColor, fontSize = 12.sp, fontWeight = FontWeight.W700, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        (
                            if (run.id == recordingId) {
                                // While this run is recording, the live row count is shown, and it
                                // falls back to 0 when recording is null.
                                listOf(localize("Идёт запись", "Recording"), rowsLabel(recording?.rows ?: 0))
                            } else {
                                // Blank car labels and zero row counts are dropped. A record with
                                // label "" and rows 0 leaves only the formatted duration.
                                listOfNotNull(
                                    record?.carLabel?.takeIf { it.isNotBlank() },
                                    formatSeconds(run.durationSeconds),
                                    record?.rows?.takeIf { it > 0 }?.let(::rowsLabel),
                                )
                            }
                            ).joinToString(" · "),
                        color = DesktopTheme.onErrorColor,
                        fontSize = 12.sp,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        // The first matching branch wins, so a run being recorded shows
                        // "Recording" even if it is missing or has a request, and a request number
                        // outranks an interrupted status.
                        when {
                            run.id == recordingId || run.status == RecordingStatus.RECORDING -> StatusChip(localize("Идёт запись", "Recording"), ItemStatus.WAIT)
                            run.missing -> StatusChip(localize("Файл не найден", "File not found"), ItemStatus.MUTED)
                            run.simulation -> StatusChip(localize("Имитация", "Simulation"), ItemStatus.MUTED)
                            requestId != null -> StatusChip(localize("Заявка №$requestId", "Request #$requestId"), ItemStatus.SENT)
                            run.status == RecordingStatus.INTERRUPTED -> StatusChip(localize("Прерван · не отправлен", "Interrupted · not sent"), ItemStatus.DRAFT)
                            else -> StatusChip(localize("Не отправлен", "Not sent"), ItemStatus.DRAFT)
                        }
                        Spacer(Modifier.weight(1f))
                        // The link is hidden under the same conditions that disable the card's
                        // click, plus a stored RECORDING status. Simulated runs still get a link.
                        if (run.id != recordingId && !run.missing && run.status != RecordingStatus.RECORDING) {
                            // A run that already has a request opens it by number, and any other
                            // run asks for a graph to be built from its log id.
                            if (requestId != null) {
                                PowerLink(localize("Открыть заявку", "Open request"), onClick = { onRequest(requestId) })
                            } else {
                                PowerLink(localize("Построить график", "Build graph"), onClick = { onBuild(run.id) })
                            }
                        }
                    }
                }
            }
        }
    }
    // The hairline and the request block that follows are emitted at the same level as the runs
    // column.
    Hairline()
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        PowerHeading(localize("Заявки на график", "Graph requests"))
        // Either the caller's signedIn flag or the requests state's signedOut flag is enough to
        // replace the list with the sign-in prompt.
        if (!signedIn || liveReports.signedOut) {
            Text(
                localize("Войдите в аккаунт, чтобы отправлять логи оператору и видеть заявки.",
                    "Sign in to send logs to the operator and see your requests."),
                color = DesktopTheme.onErrorColor, fontSize = 12.sp, lineHeight = 17.sp,
            )
            PowerButton(localize("Войти", "Sign in"), primary = true, height = 36.dp, onClick = onAccount)
        } else {
            // A load error is shown above the list, and whatever requests are present are still
            // listed under it.
            liveReports.error?.let { Text(it, color = DesktopTheme.onErrorColor, fontSize = 12.sp) }
            // The loaded flag decides whether an empty list means "no requests" or "still
            // loading".
            if (liveReports.requests.isEmpty()) {
                Text(
                    if (liveReports.loaded) localize("Заявок пока нет.", "No requests yet.")
                    else localize("Загружаем заявки…", "Loading the requests…"),
                    color = DesktopTheme.onErrorColor, fontSize = 12.sp,
                )
            }
            liveReports.requests.forEach { request -> RequestRow(request) { onRequest(request.requestId) } }
        }
    }
}

/**
 * The whole row is one button. The text column takes the free width, and the status chip sits at
 * the right edge.
 */
@Composable
private fun RequestRow(request: PowerRequest, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(DesktopTheme.secondaryColor, RoundedCornerShape(12.dp))
            .clickable(role = Role.Button, onClick = onClick)
            .padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(
                localize("Заявка №${request.requestId}", "Request #${request.requestId}"),
                color = DesktopTheme.onSurfaceColor,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // A blank car label and a createdAt of 0 are both dropped. createdAt is read as epoch
            // seconds, and when both are missing the line is empty.
            Text(
                listOfNotNull(
                    request.carLabel.takeIf { it.isNotBlank() },
                    request.createdAt
                        .takeIf { it > 0L }
                        ?.let { dateFormatter.format(Instant.ofEpochSecond(it)) },
                ).joinToString(" · "),
                color = DesktopTheme.onErrorColor,
                fontSize = 12.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        Spacer(Modifier.width(8.dp))
        StatusChip(statusLabel(request.status, request.statusTitle), request.status.toStatusKind())
    }
}

/**
 * The formatter uses a day.month.year 24-hour pattern and the system default time zone, which is
 * read when this property is initialised.
 */
private val dateFormatter: DateTimeFormatter =
    DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm")
        .withZone(ZoneId.systemDefault())

/**
 * A log matches if any one test passes. With a null powerFolderId the folder test is skipped, so
 * only the report file name or a pinned id can match.
 */
fun SavedLog.matchesFilter(pinnedIds: Set<String>, powerFolderId: String?): Boolean =
    ReportFiles.isReportFileName(fileName) ||
        id in pinnedIds ||
        (powerFolderId != null && folderId == powerFolderId)

/**
 * Only three keys get their own kind. Every other key, including "new", "in_progress" and
 * "processing", shows as SENT.
 */
@Suppress("FunctionName")
fun String.toStatusKind(): ItemStatus = when (this) {
    "done" -> ItemStatus.DONE
    "cancelled" -> ItemStatus.MUTED
    "waiting_user" -> ItemStatus.WAIT
    else -> ItemStatus.SENT
}

/**
 * Unknown keys use the server's title, or the raw key when that title is blank: key "archived"
 * with title "" gives "archived".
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
