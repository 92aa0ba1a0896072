package com.talvitia.desktop

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.talvitia.desktop.account.AccountManager
import com.talvitia.desktop.account.BackendConfig
import com.talvitia.desktop.account.FileSecureStore
import com.talvitia.desktop.bugreport.BugReportClient
import com.talvitia.desktop.dtc.DtcAnalysisCache
import com.talvitia.desktop.dtc.DtcAnalysisRepository
import com.talvitia.desktop.dtc.DtcClient
import com.talvitia.desktop.dtc.DtcAnalysisApi
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.power.HttpTransport
import com.talvitia.desktop.power.PowerStore
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.power.TokenSource
import com.talvitia.desktop.power.FileUploader
import com.talvitia.desktop.power.TxsdApiClient
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.settings.SettingsStore
import com.talvitia.desktop.storage.DataPaths
import com.talvitia.desktop.ui.App
import com.talvitia.desktop.ui.ClickThrottle
import com.talvitia.desktop.ui.LanguagePicker
import com.talvitia.desktop.ui.LocalUpdateUi
import com.talvitia.desktop.ui.UpdateGateEffect
import com.talvitia.desktop.ui.UpdatePrompt
import com.talvitia.desktop.ui.UpdateUi
import com.talvitia.desktop.ui.updateGate
import com.talvitia.desktop.update.HttpDownloader
import com.talvitia.desktop.update.SignedManifest
import com.talvitia.desktop.update.UpdateManager
import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent
import java.io.IOException
import javax.imageio.ImageIO
import javax.swing.JOptionPane
import kotlin.system.exitProcess
import kotlinx.coroutines.launch

@Throws(IOException::class)
fun main(args: Array<String>) {
    // Self-test exits before the data folder is prepared or any window is created; arguments after
    // the flag are passed through.
    if (args.firstOrNull() == "--self-test") {
        exitProcess(SelfTestRunner.runSelfTest(args.drop(1)))
    }
    try {
        // A non-null result is an informational notice, and startup continues. An exception ends
        // startup after the error dialog.
        DataPaths.prepareDataFolders()?.let { notice ->
            JOptionPane.showMessageDialog(null, notice, "TXSD Desktop data", JOptionPane.INFORMATION_MESSAGE)
        }
    } catch (e: Exception) {
        JOptionPane.showMessageDialog(
            null,
            "TXSD Desktop could not prepare its data folder:\n" + DataPaths.rootDir + "\n\n" + e.message,
            "TXSD Desktop",
            JOptionPane.ERROR_MESSAGE,
        )
        return
    }

    val settingsStore = SettingsStore()
    // A saved language takes priority; Language.detect() is used only when none is saved or its
    // code is not recognized.
    LanguageManager.setLanguage(
        Language.fromCode(settingsStore.settings.value.language) ?: Language.detect()
    )
    val controller = DiagnosticController(settingsStore = settingsStore)

    val accountManager = AccountManager(
        BackendConfig.load(),
        FileSecureStore(DataPaths.accountDir),
        onLog = controller::log,
    )
    // Every client gets its tokens from the same account, so a refresh done by one is seen by all.
    val tokenSource = object : TokenSource {
        override suspend fun getAccessToken(): String = accountManager.getValidToken()

        override suspend fun getRefreshToken(): String = accountManager.getAccessToken()
    }
    // For version "1.2.0" this gives "TXSD-Desktop/1.2.0 (Windows)".
    val userAgent = "TXSD-Desktop/" + BuildInfo.appVersion + " (Windows)"

    val bugReportClient = BugReportClient(
        HttpTransport(),
        tokenSource,
        baseUrl = BuildInfo.apiUrl ?: "https://service.example",
        userAgent = userAgent,
        logger = controller::log,
    )

    // Updates are only available when the build carries a valid manifest configuration.
    val updateManager = SignedManifest.parse(BuildInfo.updateManifestUrl, BuildInfo.updatePublicKey)?.let { manifest ->
        UpdateManager(
            manifest,
            BuildInfo.appVersion,
            HttpDownloader(userAgent),
            DataPaths.rootDir.resolve("updates"),
            logger = controller::log,
        )
    }

    val stageSession = StageSession(
        PowerStore(DataPaths.powerFile),
        FileUploader(TxsdApiClient(HttpTransport(), BuildInfo.apiUrl ?: "https://powerapi.example", userAgent), tokenSource, controller::log),
        onUnauthorized = { accountManager.refreshBalance() },
    )

    val dtcRepository = DtcAnalysisRepository(
        DtcClient(DtcAnalysisApi(HttpTransport(), BuildInfo.apiUrl ?: "https://api.example", userAgent), tokenSource, controller::log),
        cache = DtcAnalysisCache(DataPaths.cacheDir.resolve("dtc")),
        onUnauthorized = { accountManager.refreshBalance() },
    )

    try {
        // exitProcessOnExit = false lets application() return when the window closes, so the
        // finally below still runs instead of the JVM exiting inside it.
        application(exitProcessOnExit = false) {
            val icon = painterResource("app-icon-64.png")
            val windowState = rememberWindowState(
                placement = WindowPlacement.Maximized,
                width = 1440.dp,
                height = 900.dp,
            )
            Window(
                onCloseRequest = {
                    try {
                        // The finally makes sure the window still exits if shutdown throws.
                        controller.shutdown()
                    } finally {
                        exitApplication()
                    }
                },
                state = windowState,
                title = "torqueXpert SD Desktop",
                icon = icon,
                onPreviewKeyEvent = ClickThrottle::handleEvent,
            ) {
                val scope = rememberCoroutineScope()

                LaunchedEffect(Unit) {
                    accountManager.restoreSession()
                }

                // Re-sync the account whenever the window regains focus.
                LaunchedEffect(Unit) {
                    // Keyed on Unit, so the listener is registered once per window. Each focus
                    // gain starts its own refresh in the composition scope, and those refreshes
                    // are cancelled when the window leaves composition.
                    window.addWindowFocusListener(object : WindowAdapter() {
                        override fun windowGainedFocus(e: WindowEvent) {
                            scope.launch {
                                accountManager.refreshIfStale()
                            }
                        }
                    })
                }

                LaunchedEffect(Unit) {
                    // Every listed size must exist as a resource. A missing one makes checkNotNull
                    // throw IllegalStateException inside this effect.
                    window.iconImages = listOf(16, 24, 32, 48, 64, 128, 256).map { size ->
                        val resource = checkNotNull(
                            Thread.currentThread().contextClassLoader.getResource("app-icon-$size.png")
                        )
                        ImageIO.read(resource)
                    }
                }

                // Built once per window. When no manifest is configured this stays null, and
                // LocalUpdateUi then provides null.
                val updateUi = remember {
                    updateManager?.let {
                        UpdateUi(it) {
                            try {
                                controller.shutdown()
                            } finally {
                                exitApplication()
                            }
                        }
                    }
                }

                LaunchedEffect(Unit) {
                    // The setting is read once at launch, so turning auto-check on later does not
                    // start a check here.
                    if (updateManager != null && controller.settingsStore.settings.value.autoCheckUpdates) {
                        updateManager.checkForUpdate()
                    }
                }

                CompositionLocalProvider(LocalUpdateUi provides updateUi) {
                    App(controller, accountManager, stageSession, dtcRepository, bugReportClient)
                    val settings by controller.settingsStore.settings.collectAsState()
                    // The update prompt and update gate stay off until a language has been chosen.
                    if (settings.language == null) {
                        // No language chosen yet: ask for it first.
                        LanguagePicker(controller.settingsStore)
                    } else {
                        updateManager?.let {
                            UpdatePrompt(controller.settingsStore, it.state)
                        }
                        val connectionState by controller.connectionState.collectAsState()
                        UpdateGateEffect(updateGate(connectionState))
                    }
                }
            }
        }
    } finally {
        // Runs even if application() throws. On a normal close, shutdown has already been called
        // from onCloseRequest, so this is a second call.
        controller.shutdown()
    }
}
