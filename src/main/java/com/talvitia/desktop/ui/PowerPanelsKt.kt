/*
 * Builds the power-run side panel and the dialog shown once a run ends. PowerAside collects three
 * state flows, keeps the newest matching power logs and hands them, with its callbacks, to
 * PowerAsideContent inside a scrolling column. PowerStopDialog fills an AlertDialog from private
 * composables: action buttons, a two-step delete button, a status title and a scrolling details
 * column. The delete flag and the error message are remembered per finished run. They are shared
 * between the delete button, which changes them through deleteRun, and the details column, which
 * shows the error.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.power.AccelerationAnalyzer
import com.talvitia.desktop.power.PowerRunSummary
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.session.PowerRunFinished
import com.talvitia.desktop.session.PowerRunLive
import com.talvitia.desktop.theme.DesktopTheme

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
    // Each collectAsState call recomposes this panel whenever its flow emits, so the log list
    // below is rebuilt from the latest library and store state every time.
    val logsState by session.logLibrary.state.collectAsState()
    val storeState by services.reportStore.state.collectAsState()
    val liveReports by services.liveReports.state.collectAsState()
    // Null whenever no run is being recorded.
    val recordingId = recording?.logId

    // Power logs: report files, logs kept in the report store, or logs in the "TXSD Power" folder; newest first.
    val powerFolderId = logsState.folders
        .firstOrNull { it.name.equals("TXSD Power", ignoreCase = true) }
        ?.id
    // Filtering and sorting happen before take(8), so the eight newest matching logs are kept, or
    // fewer if fewer match. When no folder has that name, powerFolderId is null and is passed on
    // as null.
    val powerLogs = logsState.logs
        .filter { it.matchesFilter(storeState.runs.keys, powerFolderId) }
        .sortedByDescending { it.recordedAt }
        .take(8)

    // The panel's own modifier goes to the scrolling column, and the 14 dp spacing applies between
    // the items PowerAsideContent emits.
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
 * The dialog after a run: what was recorded, its checks, and the way on (a graph, deleting the run,
 * closing).
 */
@Composable
fun PowerStopDialog(
    done: PowerRunFinished,
    session: DiagnosticController,
    onClose: () -> Unit,
    onBuild: (String) -> Unit,
) {
    // Keyed on done, so a new run result starts with the delete unarmed and no error.
    val confirmDelete = remember(done) { mutableStateOf(false) }
    // Written by deleteRun when a delete fails and read by RunDetailsColumn, so a failure message
    // appears under the run details.
    val error = remember(done) { mutableStateOf<String?>(null) }
    // Recomputed on each recomposition from the finished run's checks; the result picks both the
    // wording and the colour of the conditions line in the details.
    val simulationWithoutWarnings = AccelerationAnalyzer.noWarnings(done.checks)
    val transmittedSummary = done.summary

    // The confirmButton slot holds Build graph and Close, while the dismissButton slot holds only
    // the delete button.
    AlertDialog(
        // The dialog is closed only through its own buttons.
        onDismissRequest = {},
        confirmButton = { PowerStopDialogButtons(done, onClose, onBuild) },
        dismissButton = {
            StopDialogContent(done, confirmDelete, session, onClose, error)
        },
        title = {
            RunStatusTitle(done)
        },
        text = {
            RunDetailsContent(done, transmittedSummary, simulationWithoutWarnings, error)
        },
        containerColor = DesktopTheme.surfaceColor,
    )
}

/**
 * Shows Close for every outcome, including a failed save. Build graph is added only for a saved,
 * non-simulated run and passes that run's log id.
 */
@Composable
private fun PowerStopDialogButtons(summary: PowerRunFinished, onClose: () -> Unit, onBuild: (String) -> Unit) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // A saved vehicle run can go on to a graph; a simulation run is never sent to the operator.
        if (summary.logId != null && !summary.simulation) {
            PowerButton(localize("Построить график", "Build graph"), primary = true, onClick = { onBuild(summary.logId) })
        }
        PowerButton(localize("Закрыть", "Close"), onClick = onClose)
    }
}

/**
 * Renders nothing when the run has no log id, so there is no delete action for an unsaved
 * recording.
 */
@Composable
private fun StopDialogContent(
    result: PowerRunFinished,
    confirmState: MutableState<Boolean>,
    controller: DiagnosticController,
    onFinished: () -> Unit,
    errorState: MutableState<String?>,
) {
    if (result.logId != null) {
        // Reading the flag here subscribes this composable to it, so the label changes to the
        // permanent-delete question right after the first click.
        val confirm = readBoolean(confirmState)
        PowerButton(
            title = if (confirm) localize("Удалить безвозвратно?", "Delete permanently?")
            else localize("Удалить замер", "Delete run"),
            onClick = { deleteRun(confirmState, controller, result, onFinished, errorState) },
        )
    }
}

@Composable
private fun RunStatusTitle(outcome: PowerRunFinished) {
    // The title depends only on the interrupted flag; a run that failed to save but was not
    // interrupted is still titled as recorded.
    Text(
        if (outcome.interrupted) localize("ЗАМЕР ПРЕРВАН", "RUN INTERRUPTED")
        else localize("ЗАМЕР ЗАПИСАН", "RUN RECORDED"),
        color = DesktopTheme.onSurfaceColor,
        fontFamily = DesktopTheme.fontFamily,
        fontSize = 22.sp,
    )
}

@Composable
private fun RunDetailsColumn(
    result: PowerRunFinished,
    summary: PowerRunSummary,
    trailChecks: Boolean,
    commentState: MutableState<String?>,
) {
    val entity = result.logId
    // A null log id means the save failed; result.error is shown when present, otherwise a hint to
    // check the log.
    if (entity == null) {
        // Without a log entry the recording could not be saved.
        Text(
            localize(
                "Не удалось сохранить запись: ${result.error ?: "проверьте журнал"}",
                "Could not save the recording: ${result.error ?: "check the log"}",
            ),
            color = DesktopTheme.onErrorColor,
            fontSize = 14.sp,
        )
    }
    Column(
        Modifier.fillMaxWidth().background(DesktopTheme.primaryColor, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)).padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
            SketchLegend(localize("набросок", "sketch"))
            // With zero rows the sketch is drawn empty at 0. Otherwise a fraction of 0.05 is
            // raised to 0.15, while 0.6 stays 0.6.
            PowerSketch(
                // A run with data is never sketched below 15 %.
                progress = if (summary.rows > 0)
                    maxOf(0.15f, rpmFraction(summary.startRpm, summary.maxRpm))
                else 0f,
                modifier = Modifier.fillMaxWidth().height(130.dp),
                heads = false,
                grid = 3,
            )
    }
    // Start and peak values are shown as "start → max", each formatted by formatThousands.
    KeyValue(localize("Длительность", "Duration"), formatSeconds(summary.durationSeconds))
    KeyValue(
        localize("Обороты", "Engine speed"),
        "${formatThousands(summary.startRpm)} → ${formatThousands(summary.maxRpm)}",
    )
    KeyValue(
        localize("Скорость", "Speed"),
        localize(
            "${formatThousands(summary.startSpeed)} → ${formatThousands(summary.maxSpeed)} км/ч",
            "${formatThousands(summary.startSpeed)} → ${formatThousands(summary.maxSpeed)} km/h",
        ),
    )
    Hairline()
    // Both the text and its colour follow trailChecks, the noWarnings result for this run's
    // checks.
    Text(
        if (trailChecks) localize("Все условия замера выполнены", "All run conditions are met")
        else localize("Есть замечания к замеру", "The run has remarks"),
        color = if (trailChecks) DesktopTheme.hintColor else DesktopTheme.borderColor,
        fontSize = 15.sp,
        fontWeight = FontWeight.Medium,
    )
    // One CheckLine per check, in list order; an empty list adds nothing under the heading.
    result.checks.forEach { check -> CheckLine(check) }
    // The footer joins the row count, the file name and the My Logs folder path. For a simulation
    // run the second folder name is appended as the last operand of the concatenation.
    Text(
        localize(
            "${rowsLabel(summary.rows)}, не чаще 10 в секунду · ${result.fileName} · My Logs → ",
            "${rowsLabel(summary.rows)}, at most 10 per second · ${result.fileName} · My Logs → ",
        ) + localize("«TXSD Power»", "\"TXSD Power\"") +
            if (result.simulation) localize(" и «Simulation»", " and \"Simulation\"") else "",
        color = DesktopTheme.secondaryColor,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
    if (result.simulation) {
        Text(
            localize(
                "Замер в режиме имитации не отправляется оператору.",
                "A simulation run is not sent to the operator.",
            ),
            color = DesktopTheme.disabledColor,
            fontSize = 12.sp,
        )
    }
    // An error message, when there is one.
    readMessage(commentState)?.let { line ->
        Text(line, color = DesktopTheme.onErrorColor, fontSize = 13.sp)
    }
}

/**
 * The fixed 540 dp width and the scroll column keep a long list of checks inside the dialog
 * instead of stretching it.
 */
@Composable
private fun RunDetailsContent(
    result: PowerRunFinished,
    summary: PowerRunSummary,
    trailChecks: Boolean,
    commentState: MutableState<String?>,
) {
    SubtleScrollColumn(
        Modifier.width(540.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        RunDetailsColumn(result, summary, trailChecks, commentState)
    }
}

/**
 * Deletes the run's log entry. The first click only arms the confirmation;
 * the second one deletes.
 */
private fun deleteRun(
    confirmState: MutableState<Boolean>,
    controller: DiagnosticController,
    result: PowerRunFinished,
    onFinished: () -> Unit,
    errorState: MutableState<String?>,
) {
    // First click: only arm the confirmation, so the button label changes and nothing is deleted
    // yet.
    if (!readBoolean(confirmState)) {
        writeBoolean(confirmState, true)
        return
    }
    // The delete button is rendered only when logId is non-null, so the non-null assertion holds
    // on this path. On success onFinished closes the dialog. On failure the exception message is
    // stored for the details column, and the flag stays armed, so the next click tries the delete
    // again at once.
    runCatching { controller.logLibrary.deleteLog(result.logId!!) }
        .onSuccess { onFinished() }
        .onFailure { failure ->
            writeMessage(errorState, localize(
                "Не удалось удалить: ${failure.message}",
                "Could not delete: ${failure.message}",
            ))
        }
}

/**
 * Returns the state's current value; called from a composable, this read also registers the
 * recomposition dependency.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun readBoolean(a1: MutableState<Boolean>) = a1.value

/**
 * Assigning the value notifies every composable that read this state, such as the delete button's
 * label.
 */
@Suppress("NOTHING_TO_INLINE")
private inline fun writeBoolean(a1: MutableState<Boolean>, z: Boolean) { a1.value = z }
