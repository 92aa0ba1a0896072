package com.talvitia.desktop.ui

import com.talvitia.desktop.storage.DataPaths
import com.talvitia.desktop.dtc.CarCache
import com.talvitia.desktop.dtc.SyncConfig
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.foundation.layout.Box
import java.nio.file.Path
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationRail
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.account.AccountManager
import com.talvitia.desktop.bugreport.BugReportClient
import com.talvitia.desktop.dtc.DtcAnalysisRepository
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.LogLibrarySnapshot
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.settings.AppSettings
import com.talvitia.desktop.settings.GraphPreferences
import com.talvitia.desktop.theme.DesktopTheme

/** The pages of the navigation rail, in rail order; the label follows the current language. */
internal enum class AppPage(val icon: ImageVector, private val russianLabel: String, private val englishLabel: String) {
    CONNECTION(AppIcons.connectionIcon, "Подключение", "Connection"),
    LIVE_DATA(AppIcons.liveSignalIcon, "Live Data", "Live Data"),
    DTC(AppIcons.engineFaultIcon, "Ошибки DTC", "DTC"),
    POWER(AppIcons.powerGaugeIcon, "Мощность", "Power"),
    MY_LOGS(AppIcons.logFolderIcon, "Мои логи", "My Logs"),
    SETTINGS(AppIcons.settingsSlidersIcon, "Настройки", "Settings"),
    ACCOUNT(AppIcons.accountIcon, "Аккаунт", "Account");

    val label: String
        get() = localize(russianLabel, englishLabel)
}

/**
 * The main window's content: the navigation rail, the chosen page or the log viewer over it, and
 * the notice that a log recorded in simulation cannot be sent for a graph; the simulation panel
 * and the connection notices over every page.
 */
@Composable
fun App(
    controller: DiagnosticController,
    accountManager: AccountManager,
    stageSession: StageSession,
    dtcRepository: DtcAnalysisRepository,
    bugReportClient: BugReportClient,
) {
    val page = remember { mutableStateOf(AppPage.CONNECTION.ordinal) }
    val library = controller.logLibrary.state.collectAsState()
    val settings = controller.settingsStore.settings.collectAsState()
    val simulationNotice = remember { mutableStateOf(false) }
    // The log chosen for a power graph, and the log open in the viewer ("" when none).
    val buildLogId = remember { mutableStateOf("") }
    val openLogId = remember { mutableStateOf("") }
    val viewport = remember { mutableStateOf(ViewportState()) }
    // Opens a log in the viewer: the second argument opens it on the graph instead of the table.
    val openLog = remember { OpenLogReference(openLogId, settings, viewport, page) }
    // "Build graph" of My Logs (its Callbacks.onBuild).
    val buildGraph = remember { BuildGraphReference(library, simulationNotice, buildLogId, openLogId, page) }
    val onAccount = { page.value = AppPage.ACCOUNT.ordinal }
    val dtcConfig = remember { SyncConfig(dtcRepository, CarCache(DataPaths.dtcCarFile)) }

    MaterialTheme(colorScheme = darkColorScheme(), typography = DesktopTheme.typography) {
        Box(Modifier.fillMaxSize()) {
        Row(Modifier.fillMaxSize().background(DesktopTheme.backgroundColor)) {
            NavigationRail(containerColor = DesktopTheme.primaryColor) {
                AppPage.entries.forEach { entry ->
                    NavigationRailItem(
                        selected = page.value == entry.ordinal,
                        onClick = {
                            page.value = entry.ordinal
                            openLogId.value = ""
                        },
                        icon = { Icon(entry.icon, contentDescription = null) },
                        label = { Text(entry.label) },
                    )
                }
            }
            val modifier = Modifier.weight(1f).fillMaxHeight()
            val logId = openLogId.value
            if (logId.isNotEmpty()) Column(modifier) {
                if (library.value.logs.firstOrNull { it.id == logId }?.simulation == true) {
                    Column(Modifier.fillMaxWidth().padding(start = 12.dp, top = 12.dp)) { ComposableSingletonsApp.simulationLogNotice() }
                }
                LogViewer(
                    controller.logLibrary, logId, viewport.value, controller.settingsStore.takeIf { settings.value.rememberGraph },
                    onOpenLog = { openLog(it, viewport.value.mode == 1) },
                    onClose = { openLogId.value = "" },
                )
            } else when (AppPage.entries[page.value]) {
                AppPage.CONNECTION -> ConnectionPage(controller, modifier)
                AppPage.LIVE_DATA -> {
                    // The CSV hotkey records only while Live Data is open.
                    DisposableEffect(controller) {
                        val toggle: () -> Unit = controller::toggleRecording
                        ClickThrottle.callback = toggle
                        ClearCurrentOnDispose(toggle)
                    }
                    DashboardPanel(controller, modifier)
                }
                AppPage.DTC -> DtcTab(
                    modifier, controller.dtcItems.collectAsState().value, controller.modeStatuses.collectAsState().value,
                    controller.operationInProgress.collectAsState().value, controller.connectionState.collectAsState().value,
                    controller, controller.simulation, accountManager.state.collectAsState().value, dtcConfig, onAccount,
                )
                AppPage.POWER -> PowerTab(controller, accountManager, stageSession, onMyLogs = { page.value = AppPage.MY_LOGS.ordinal },
                    onOpenLog = { openLog(it, true) }, onAccount = onAccount, buildFromLogs = buildLogId)
                AppPage.MY_LOGS -> MyLogsTab(modifier, controller.logLibrary, Callbacks(
                    onMark = { log -> PowerLogMark(stageSession.reportStore.state.value.runs[log.id]?.requestId) },
                    onBuild = buildGraph,
                    onRequest = { page.value = AppPage.POWER.ordinal },
                ), { openLog(it, false) }, controller.settingsStore)
                AppPage.SETTINGS -> SettingsTab(modifier.padding(horizontal = 24.dp), controller.settingsStore, accountManager, bugReportClient, onAccount,
                    sessionLog = SessionLogSnapshotRef(controller), currentLog = { controller.logPath.value?.let(Path::of) },
                    connectionDiagnostics = { ConnectionDiagnosticsPanel(controller) })
                AppPage.ACCOUNT -> Column(modifier.padding(24.dp)) { AccountHeader(accountManager) }
            }
        }
        // The simulation panel floats over every page while the simulation runs; connection
        // notices stay on top.
        if (controller.demo.collectAsState().value) SimulationPanel(controller)
        Column(Modifier.align(Alignment.TopCenter)) { ConnectionNotification(controller) }
        }
        if (simulationNotice.value) {
            AlertDialog(
                onDismissRequest = { simulationNotice.value = false },
                confirmButton = { PowerButton("OK") { simulationNotice.value = false } },
                text = ComposableSingletonsApp.simulationSendNotice,
                containerColor = DesktopTheme.primaryVariantColor,
            )
        }
    }
}

/**
 * Sends the log [logId] of [snapshot] to the Power page's graph form ([buildLogId]), closing the
 * viewer. A log recorded in simulation cannot be sent to the operator: it raises
 * [simulationNotice] instead. An unknown id does nothing.
 */
internal fun buildGraph(
    snapshot: State<LogLibrarySnapshot>,
    simulationNotice: MutableState<Boolean>,
    buildLogId: MutableState<String>,
    openLogId: MutableState<String>,
    page: MutableState<Int>,
    logId: String,
) {
    val log = snapshot.value.logs.firstOrNull { it.id == logId } ?: return
    if (log.simulation) {
        simulationNotice.value = true
        return
    }
    buildLogId.value = logId
    openLogId.value = ""
    page.value = AppPage.POWER.ordinal
}

/**
 * Shows the log [logId] in the viewer, over the My Logs page, on the graph when [graph] is set. A
 * log other than the open one gets a fresh [viewport], with the stored graph preferences when the
 * settings keep them.
 */
internal fun openLog(
    openLogId: MutableState<String>,
    settings: State<AppSettings>,
    viewport: MutableState<ViewportState>,
    page: MutableState<Int>,
    logId: String,
    graph: Boolean,
) {
    if (logId != openLogId.value) {
        viewport.value = ViewportState(graph, if (settings.value.rememberGraph) settings.value.graph else GraphPreferences())
    } else if (graph) {
        viewport.value.mode = 1
    }
    openLogId.value = logId
    page.value = AppPage.MY_LOGS.ordinal
}
