/*
 * Composes the Power page from the controller's and account manager's flows, collected as state so
 * any change recomposes it. Two local states steer the page: buildLogId swaps the left column
 * between the gauge cards and the graph form for that log, and openRequest shows the request
 * dialog for that id. The side panel, the stop dialog and the form's send callback all write these
 * two states, and a log handed over from My Logs enters through buildFromLogs. Signing in or out
 * loads or resets the request list.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.account.AccountIdentity
import com.talvitia.desktop.account.AccountManager
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import kotlinx.coroutines.launch

/**
 * The Power page: the gauges and the run (started and stopped through
 * [DiagnosticController.onPowerChanged]), the graph form for a chosen log, the side panel with the
 * power logs and requests, and the run and request dialogs.
 */
@Composable
fun PowerTab(
    controller: DiagnosticController,
    accountManager: AccountManager,
    services: StageSession,
    onMyLogs: () -> Unit,
    onOpenLog: (String) -> Unit,
    onAccount: () -> Unit,
    /** A log that My Logs' "Build graph" sent here ("" when none); the form takes it over. */
    buildFromLogs: MutableState<String>? = null,
) {
    val account by accountManager.state.collectAsState()
    val connection by controller.connectionState.collectAsState()
    val live by controller.powerRun.live.collectAsState()
    val finished by controller.powerRun.finished.collectAsState()
    val latest by controller.powerRun.latest.collectAsState()
    val library by controller.logLibrary.state.collectAsState()
    // Null shows the gauge cards; a log id shows the graph form, but only while that id is still
    // in the log library.
    var buildLogId by remember { mutableStateOf<String?>(null) }
    var openRequest by remember { mutableStateOf<Int?>(null) }
    // Takes a handed-over log once: it moves the id into buildLogId and writes "" back, which
    // changes the key and restarts this effect, and the empty value then does nothing.
    LaunchedEffect(buildFromLogs?.value) {
        buildFromLogs?.value?.takeIf { it.isNotEmpty() }?.let { buildLogId = it; buildFromLogs.value = "" }
    }
    val signedIn = account.identity is AccountIdentity.SignedIn
    val scope = rememberCoroutineScope()

    // A run never outlives the page.
    DisposableEffect(controller) { HideOnDispose(controller) }
    // Also runs on first composition, so a signed-in user gets the request list at once and a
    // signed-out one gets a reset list.
    LaunchedEffect(signedIn) {
        if (signedIn) services.liveReports.loadRequests() else services.liveReports.reset()
    }

    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        // If the chosen log is not in the library, buildLog is null and the cards show, while
        // buildLogId stays set.
        val buildLog = library.logs.firstOrNull { it.id == buildLogId }
        if (buildLog != null) {
            // After a send the form closes, the new request's dialog opens, and the balance
            // refresh runs in the page's coroutine scope.
            PowerBuildForm(
                log = buildLog, services = services, account = account,
                logFile = { controller.logLibrary.copyablePath(buildLog.id, requireNotRecording = true) },
                onSent = { id ->
                    buildLogId = null
                    openRequest = id
                    scope.launch { accountManager.refreshBalance() }
                },
                onAccount = onAccount, onClose = { buildLogId = null },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        } else {
            SubtleScrollColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(18.dp)) {
                PowerCard {
                    val connected = connection == ConnectionState.Connected
                    // Without a connection no readings are used and a placeholder replaces the
                    // gauges; when connected, latest may still be null and its rpm and speed are
                    // passed as null.
                    if (connected) gaugePair(latest?.rpm, latest?.speed, 260.dp)
                    else PowerTabComposables.gaugesContent(this)
                    val run = live
                    // A null live run means nothing is recording; the start button is then enabled
                    // only while connected.
                    if (run == null) {
                        PowerButton(localize("Начать замер", "Start run"), primary = true, enabled = connected) {
                            controller.onPowerChanged(enabled = true)
                        }
                    } else {
                        KeyValue(localize("Идёт запись", "Recording"), "${rowsLabel(run.rows)} · ${formatSeconds(run.elapsedSeconds)}")
                        PowerSketch(rpmFraction(run.startRpm, run.maxRpm), Modifier.fillMaxWidth().height(130.dp))
                        PowerButton(localize("Остановить", "Stop")) { controller.onPowerChanged(enabled = false) }
                    }
                }
                PowerCard(content = PowerTabComposables.howToContent)
            }
        }
        PowerAside(
            Modifier.width(360.dp).fillMaxHeight(), controller, services, signedIn, live,
            onBuild = { buildLogId = it }, onOpenLog = onOpenLog, onMyLogs = onMyLogs,
            onRequest = { openRequest = it }, onAccount = onAccount,
        )
    }

    // Building from the stop dialog dismisses the finished run before opening the form for that
    // log.
    finished?.let { done ->
        PowerStopDialog(done, controller, onClose = controller.powerRun::dismiss, onBuild = { id ->
            controller.powerRun.dismiss()
            buildLogId = id
        })
    }
    // Dismissing clears openRequest, which removes the dialog.
    openRequest?.let { id -> PowerRequestDialog(id, services) { openRequest = null } }
}
