/*
 * Provides the Compose screens for updating the app: a notice dialog offering a found release, a
 * settings card with check, download, stop and install controls, and a one-time what's-new dialog
 * after a version change. Each reads an UpdateUi host from LocalUpdateUi and collects its
 * manager's state flow, and that state picks which text and buttons appear. Clicks launch
 * downloadUpdate, installUpdate or checkForUpdate in a composition-scoped coroutine, and exitApp
 * runs only when installUpdate returns true. Install buttons follow the canInstall flag that
 * UpdateGateEffect writes into the host from updateGate, so an adapter session blocks installing
 * but not downloading.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.locale.LanguageManager as Localization
import com.talvitia.desktop.locale.localize as tr
import com.talvitia.desktop.settings.SettingsStore
import com.talvitia.desktop.theme.DesktopTheme
import com.talvitia.desktop.update.UpdateState as AppUpdateState
import com.talvitia.desktop.update.ReleaseManifest
import com.talvitia.desktop.update.UpdateManager
import com.talvitia.desktop.update.WhatsNewStore as UpdateNotes
import com.talvitia.desktop.update.NotesPrompt as WhatsNewDecision
import com.talvitia.desktop.update.NotesPolicy as WhatsNewPolicy
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Defaults to null, so UpdateNoticeDialog renders nothing and UpdateCard only says that updates are
 * off unless an UpdateUi is provided above them.
 */
val LocalUpdateUi = staticCompositionLocalOf<UpdateUi?> { null }

/**
 * The update manager plus the callback the dialogs run after the installer has started, and the
 * install gate that UpdateGateEffect hands down to them.
 */
class UpdateUi(
    val updater: UpdateManager,
    val exitApp: () -> Unit,
) {
    /** False until UpdateGateEffect reports that no adapter is in use. */
    var canInstall by mutableStateOf(false)
}

/**
 * The update notice and the what's-new dialog. [state] is the flow of the provided host's manager;
 * the notice collects it through the host.
 */
@Composable
fun UpdatePrompt(settings: SettingsStore, state: StateFlow<AppUpdateState>) {
    // With no host, neither dialog is drawn. canInstall is snapshot state, so this recomposes
    // whenever UpdateGateEffect writes a new gate value.
    val host = LocalUpdateUi.current ?: return
    UpdateNoticeDialog(host.canInstall)
    // The manager's versionStore serves as the notes store that the what's-new dialog reads and
    // clears.
    WhatsNewDialog(settings, host.updater.versionStore)
}

/** Hands [gate] (see updateGate) to the install buttons of the notice and the updates card. */
@Composable
fun UpdateGateEffect(gate: Boolean) {
    val host = LocalUpdateUi.current ?: return
    // SideEffect runs after every successful composition, so the host always holds the latest
    // gate. Because canInstall is mutableStateOf, the write also recomposes every reader of it,
    // such as UpdatePrompt.
    SideEffect { host.canInstall = gate }
}

/**
 * Divides by 1024 twice and keeps one decimal, using the app's locale for the separator. For
 * example, 1,572,864 bytes gives 1.5, shown as "1.5 MB", or with a comma under a locale that uses
 * decimal commas.
 */
private fun formatSize(bytes: Long): String =
    String.format(Localization.locale, tr(ru = "%.1f МБ", en = "%.1f MB"), bytes / 1024.0 / 1024.0)

/** An update may only be installed while no adapter session is active. */
fun updateGate(state: ConnectionState?): Boolean =
    state == null || state == ConnectionState.Disconnected || state == ConnectionState.Failed

/**
 * Only Available, Downloading, Ready and Failed carry a release, and every other state yields
 * null. A release whose version equals the dismissed one also yields null, so Close hides the
 * notice for that version only. For example, with "2.1" dismissed, Available("2.1") gives null,
 * while a later Available("2.2") shows the dialog again.
 */
fun pendingRelease(state: AppUpdateState, dismissedVersion: String?): ReleaseManifest? {
    val release =
        when (state) {
            is AppUpdateState.Available -> state.release
            is AppUpdateState.Downloading -> state.release
            is AppUpdateState.Ready -> state.release
            is AppUpdateState.Failed -> state.release
            else -> null
        }
    return release?.takeIf { it.version != dismissedVersion }
}

/**
 * Shows a modal notice while pendingRelease finds an undismissed release, and drives download and
 * install from its buttons. The dialog disappears as soon as the manager moves to a state without
 * a release.
 */
@Composable
fun UpdateNoticeDialog(canInstall: Boolean) {
    val host = LocalUpdateUi.current ?: return
    val updater = host.updater
    val state by updater.state.collectAsState()
    // Coroutines launched here are cancelled when the dialog leaves composition, which can happen
    // mid-download if the state stops carrying a release.
    val scope = rememberCoroutineScope()
    // Lives only as long as this composable stays in composition, so a dismissed version is
    // offered again after the dialog is removed and re-added.
    var dismissedVersion by remember { mutableStateOf<String?>(null) }
    // The coroutine in startUpdate checks the gate only after the download ends. This wrapper
    // gives it the gate's value at that moment, not the value captured at the click. If an adapter
    // connects mid-download, the install is skipped and the state stays Ready.
    val canInstallNow by rememberUpdatedState(canInstall)

    // Returning here, before AlertDialog, is what hides the dialog for Idle, Checking, UpToDate
    // and dismissed releases.
    val release = pendingRelease(state, dismissedVersion) ?: return

    // Setting the dismissed version makes the next recomposition's pendingRelease return null,
    // which removes the dialog.
    fun close() {
        dismissedVersion = release.version
    }

    // Downloads the release and, when installing is allowed, installs it and exits.
    fun startUpdate() {
        scope.launch {
            updater.downloadUpdate()
            // Reads updater.state.value directly, because the delegated state only holds the value
            // from the last recomposition and may still say Downloading here.
            if (updater.state.value is AppUpdateState.Ready && canInstallNow) {
                // When installUpdate returns false, the app keeps running and the dialog keeps
                // reflecting whatever state the manager reports.
                if (updater.installUpdate()) {
                    host.exitApp()
                }
            }
        }
    }

    // The confirm button depends on state: disabled while downloading, install when Ready and
    // gated, retry after Failed, and Update otherwise. Clicking outside or pressing Escape behaves
    // like Close.
    AlertDialog(
        onDismissRequest = ::close,
        confirmButton = {
            when (state) {
                is AppUpdateState.Downloading ->
                    PowerButton(
                        title = tr(ru = "Скачиваем…", en = "Downloading…"),
                        enabled = false,
                        primary = true,
                        onClick = { },
                    )
                is AppUpdateState.Ready ->
                    PowerButton(
                        title = tr(ru = "Установить и перезапустить", en = "Install and restart"),
                        enabled = canInstall,
                        primary = true,
                        onClick = {
                            scope.launch {
                                // In Ready, the file is already downloaded, so this installs
                                // directly without calling downloadUpdate again.
                                if (updater.installUpdate()) {
                                    host.exitApp()
                                }
                            }
                        },
                    )
                is AppUpdateState.Failed ->
                    PowerButton(
                        title = tr(ru = "Повторить", en = "Retry"),
                        primary = true,
                        onClick = ::startUpdate,
                    )
                else ->
                    PowerButton(
                        title = tr(ru = "Обновить", en = "Update"),
                        primary = true,
                        onClick = ::startUpdate,
                    )
            }
        },
        dismissButton = {
            PowerButton(
                title = tr(ru = "Закрыть", en = "Close"),
                onClick = ::close,
            )
        },
        title = {
            Text(
                text = tr(
                    ru = "Доступна новая версия ${release.version}",
                    en = "New version ${release.version} available",
                ),
                color = DesktopTheme.onSurfaceColor,
            )
        },
        text = {
            Column(
                modifier = Modifier
                    .widthIn(420.dp, 560.dp)
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // release.size is shown even while downloading, and the progress line below uses
                // it as the total.
                Text(
                    text = tr(
                        ru = "Установлена версия ${BuildInfo.appVersion}. Размер обновления ${formatSize(release.size)}.",
                        en = "Installed version ${BuildInfo.appVersion}. Update size ${formatSize(release.size)}.",
                    ),
                    color = DesktopTheme.onErrorColor,
                    fontSize = 13.sp,
                )
                // Binding the value to a local lets the branches smart-cast it to read
                // done and message. The delegated state property cannot be smart-cast.
                when (val current = state) {
                    is AppUpdateState.Downloading ->
                        Text(
                            text = tr(
                                ru = "Скачиваем: ${formatSize(current.done)} из ${formatSize(release.size)}",
                                en = "Downloading: ${formatSize(current.done)} of ${formatSize(release.size)}",
                            ),
                            color = DesktopTheme.onSurfaceColor,
                            fontSize = 13.sp,
                        )
                    is AppUpdateState.Ready ->
                        Text(
                            text = if (canInstall) {
                                // This text is for the open gate, where installing closes and
                                // restarts the app.
                                tr(
                                    ru = "Версия скачана и проверена. Программа закроется, обновится и запустится снова, данные и настройки сохранятся.",
                                    en = "The version is downloaded and verified. The app will close, update and start again; data and settings are kept.",
                                )
                            } else {
                                // This text is for the closed gate, shown with the muted border
                                // color while the install button is disabled.
                                tr(
                                    ru = "Версия скачана и проверена. Отключите адаптер: во время подключения, записи или замера обновлять нельзя.",
                                    en = "The version is downloaded and verified. Disconnect the adapter: updating is not possible during a connection, recording or run.",
                                )
                            },
                            color = if (canInstall) DesktopTheme.onSurfaceColor else DesktopTheme.borderColor,
                            fontSize = 13.sp,
                        )
                    is AppUpdateState.Failed ->
                        Text(
                            text = current.message,
                            color = DesktopTheme.dividerColor,
                            fontSize = 12.sp,
                        )
                    else ->
                        if (!canInstall) {
                            // In Available with the gate closed, this warns that Update will still
                            // download; startUpdate then skips the install because canInstallNow
                            // is false.
                            Text(
                                text = tr(
                                    ru = "Сейчас подключён адаптер: обновление скачается, а установить его можно после отключения.",
                                    en = "An adapter is connected: the update will download, and it can be installed after disconnecting.",
                                ),
                                color = DesktopTheme.borderColor,
                                fontSize = 12.sp,
                            )
                        }
                }
                ReleaseNotesText(release.notesRu)
            }
        },
        containerColor = DesktopTheme.surfaceColor,
    )
}

/**
 * Shows the settings card: the installed version, the launch-check switch, a line for the current
 * update state and the action buttons. Without a host, only the updates-off note is shown.
 */
@Composable
fun UpdateCard(settings: SettingsStore, canInstall: Boolean) {
    // No host means no manifest in this build: the card only says so.
    val host = LocalUpdateUi.current ?: return UpdatesOffNote()
    val updater = host.updater
    val state by updater.state.collectAsState()
    // Collected so that the switch reflects the stored value once the settings store emits the
    // change.
    val settingsState by settings.settings.collectAsState()
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(DesktopTheme.surfaceColor, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = tr(ru = "Обновления", en = "Updates"),
            color = DesktopTheme.onSurfaceColor,
            fontSize = 17.sp,
            fontWeight = FontWeight.SemiBold,
        )
        Text(
            text = tr(
                ru = "Установлена версия ${BuildInfo.appVersion}",
                en = "Installed version ${BuildInfo.appVersion}",
            ),
            color = DesktopTheme.onErrorColor,
            fontSize = 12.sp,
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = tr(ru = "Проверять при запуске", en = "Check on launch"),
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 13.sp,
                )
                Text(
                    text = tr(
                        ru = "Проверка идёт в фоне. Устанавливаете обновление вы сами.",
                        en = "The check runs in the background. You install the update yourself.",
                    ),
                    color = DesktopTheme.onErrorColor,
                    fontSize = 11.sp,
                )
            }
            // Writes through settings.update with a copy. The switch visibly flips only after the
            // collected settings emit the new value.
            Switch(
                checked = settingsState.autoCheckUpdates,
                onCheckedChange = { checked -> settings.update { it.copy(autoCheckUpdates = checked) } },
            )
        }
        // Idle shows no status line; each other state gets its own text.
        when (val current = state) {
            AppUpdateState.Idle -> Unit
            AppUpdateState.Checking ->
                Text(
                    text = tr(ru = "Проверяем…", en = "Checking…"),
                    color = DesktopTheme.onErrorColor,
                    fontSize = 13.sp,
                )
            is AppUpdateState.UpToDate ->
                Text(
                    text = tr(
                        ru = "Установлена последняя версия. Проверено в ",
                        en = "The latest version is installed. Checked at ",
                    ) + DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault()).format(current.checkedAt),
                    color = DesktopTheme.onErrorColor,
                    fontSize = 13.sp,
                )
            is AppUpdateState.Available -> {
                Text(
                    text = tr(
                        ru = "Доступна версия ${current.release.version} (${formatSize(current.release.size)})",
                        en = "Version ${current.release.version} available (${formatSize(current.release.size)})",
                    ),
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 13.sp,
                )
                // Release notes appear in Available and Ready, but not while downloading.
                ReleaseNotesText(current.release.notesRu)
            }
            is AppUpdateState.Downloading ->
                Text(
                    text = tr(
                        ru = "Скачиваем версию ${current.release.version}: ",
                        en = "Downloading version ${current.release.version}: ",
                    ) + tr(
                        ru = "${formatSize(current.done)} из ${formatSize(current.release.size)}",
                        en = "${formatSize(current.done)} of ${formatSize(current.release.size)}",
                    ),
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 13.sp,
                )
            is AppUpdateState.Ready -> {
                Text(
                    text = tr(
                        ru = "Версия ${current.release.version} скачана и проверена.",
                        en = "Version ${current.release.version} is downloaded and verified.",
                    ),
                    color = DesktopTheme.onSurfaceColor,
                    fontSize = 13.sp,
                )
                ReleaseNotesText(current.release.notesRu)
                Text(
                    text = if (canInstall) {
                        tr(
                            ru = "Программа закроется, обновится и запустится снова. Данные и настройки сохраняются.",
                            en = "The app will close, update and start again. Data and settings are kept.",
                        )
                    } else {
                        tr(
                            ru = "Отключите адаптер: во время подключения, записи или замера обновлять нельзя.",
                            en = "Disconnect the adapter: updating is not possible during a connection, recording or run.",
                        )
                    },
                    color = if (canInstall) DesktopTheme.onErrorColor else DesktopTheme.borderColor,
                    fontSize = 12.sp,
                )
            }
            is AppUpdateState.Failed ->
                Text(
                    text = current.message,
                    color = DesktopTheme.dividerColor,
                    fontSize = 12.sp,
                )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // While checking or downloading, both Download and Check now are disabled.
            val busy = state is AppUpdateState.Checking || state is AppUpdateState.Downloading
            // A Failed state counts only when it still carries a release. A Failed state with a
            // null release, such as a failed check, shows just the message and Check now.
            val canDownload =
                state is AppUpdateState.Available || (state as? AppUpdateState.Failed)?.release != null
            // In Ready, the install button replaces Download, and the gate passed in as canInstall
            // enables it.
            if (state is AppUpdateState.Ready) {
                PowerButton(
                    title = tr(ru = "Установить и перезапустить", en = "Install and restart"),
                    enabled = canInstall,
                    primary = true,
                    onClick = {
                        scope.launch {
                            if (updater.installUpdate()) {
                                host.exitApp()
                            }
                        }
                    },
                )
            } else if (canDownload) {
                PowerButton(
                    title = tr(ru = "Скачать", en = "Download"),
                    enabled = !busy,
                    primary = true,
                    onClick = { scope.launch { updater.downloadUpdate() } },
                )
            }
            // While downloading, the download can be stopped; the release is offered again.
            if (state is AppUpdateState.Downloading) {
                // StopUpdateCoroutine(updater) is passed as the coroutine block itself, not called
                // inside a lambda.
                PowerButton(
                    title = tr(ru = "Остановить", en = "Stop"),
                    onClick = { scope.launch(block = StopUpdateCoroutine(updater)) },
                )
            }
            // Shown in every state and disabled only while busy.
            PowerButton(
                title = tr(ru = "Проверить сейчас", en = "Check now"),
                enabled = !busy,
                onClick = { scope.launch { updater.checkForUpdate() } },
            )
        }
    }
}

/**
 * Renders plain-text notes line by line, and renders nothing for blank notes. A blank line becomes
 * a 4 dp gap. A line ending in a colon, after trailing spaces are trimmed, becomes a bold heading,
 * so "Fixes:  " is a heading and "Fixed: crash" is not.
 */
@Composable
private fun ReleaseNotesText(notes: String) {
    if (notes.isBlank()) {
        return
    }
    Column(
        verticalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        // lines() splits on \n, \r\n and \r, so notes with Windows line endings render the same.
        notes.lines().forEach { line ->
            val isHeader = line.trimEnd().endsWith(":")
            if (line.isBlank()) {
                Spacer(modifier = Modifier.height(4.dp))
            } else {
                Text(
                    text = line,
                    color = if (isHeader) DesktopTheme.onSurfaceColor else DesktopTheme.onErrorColor,
                    fontWeight = if (isHeader) FontWeight.Bold else FontWeight.Normal,
                    fontSize = 12.sp,
                )
            }
        }
    }
}

/**
 * Shows stored release notes once after a version change, as decided by WhatsNewPolicy, and
 * records the version as seen when closed.
 */
@Composable
fun WhatsNewDialog(settings: SettingsStore, notes: UpdateNotes) {
    // The decision is made once when the dialog enters composition. Updating lastSeenVersion
    // later does not re-run the policy, so the dialog does not decide twice in one session.
    val decision = remember {
        // Takes lastSeenVersion from the store's current value without collecting it, so later
        // changes to the setting do not reach the decision.
        WhatsNewPolicy.resolve(
            BuildInfo.appVersion,
            settings.settings.value.lastSeenVersion,
            notes.readNotes(BuildInfo.appVersion),
        )
    }
    // Only a Show decision ever opens the dialog; close sets this to false for the rest of this
    // composition.
    var open by remember { mutableStateOf(decision is WhatsNewDecision.Show) }

    // Records the current version as seen without showing the dialog.
    LaunchedEffect(Unit) {
        // For Remember the version is recorded and the stored notes are cleared without showing
        // any UI. Unit as the key runs this once per entry into composition.
        if (decision is WhatsNewDecision.Remember) {
            // Recording the version and clearing the notes here mirrors close, but without any UI.
            settings.update { it.copy(lastSeenVersion = BuildInfo.appVersion) }
            notes.clear()
        }
    }

    // Checking decision here also smart-casts it to Show, which lets decision.notes be read
    // further down.
    if (!open || decision !is WhatsNewDecision.Show) {
        return
    }

    // Marks the current version as seen, deletes the stored notes and hides the dialog. The OK
    // button and a dismiss request both call this.
    fun close() {
        settings.update { it.copy(lastSeenVersion = BuildInfo.appVersion) }
        notes.clear()
        open = false
    }

    AlertDialog(
        onDismissRequest = ::close,
        confirmButton = {
            PowerButton(
                title = tr(ru = "Понятно", en = "OK"),
                primary = true,
                onClick = ::close,
            )
        },
        title = WhatsNewLambdas.whatsNewLambda,
        text = {
            Column(
                modifier = Modifier
                    .widthIn(420.dp, 560.dp)
                    .heightIn(max = 420.dp)
                    .verticalScroll(rememberScrollState()),
            ) {
                // decision is a local val, so the Show smart cast from the check above still holds
                // inside this lambda.
                ReleaseNotesText(decision.notes)
            }
        },
        containerColor = DesktopTheme.surfaceColor,
    )
}

/**
 * Shown by UpdateCard in place of its whole content when no UpdateUi host is provided.
 */
@Composable
private fun UpdatesOffNote() {
    Text(
        text = tr(ru = "Обновления отключены в этой сборке", en = "Updates are off in this build"),
        color = DesktopTheme.onErrorColor,
        fontSize = 13.sp,
    )
}
