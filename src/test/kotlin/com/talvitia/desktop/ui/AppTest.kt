/*
 * Tests the top-level App. The first test composes App with a real DiagnosticController and
 * SettingsStore in a temp directory. Its power, DTC and bug-report clients sit on a Transport that
 * throws, and its token source fails. It walks the first-start language picker, the bug-report
 * dialog and a language switch in Settings, checking rail labels and the saved language. The
 * second test calls BuildGraphReference on plain mutable states: a simulated log is refused, a
 * real one opens the power page.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talvitia.desktop.account.AccountManager
import com.talvitia.desktop.account.SecureStore
import com.talvitia.desktop.bugreport.BugReportClient
import com.talvitia.desktop.dtc.DtcAnalysisApi
import com.talvitia.desktop.dtc.DtcAnalysisCache
import com.talvitia.desktop.dtc.DtcAnalysisRepository
import com.talvitia.desktop.dtc.DtcClient
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.log.LogLibrarySnapshot
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.power.FileUploader
import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.PowerStore
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.power.TokenSource
import com.talvitia.desktop.power.Transport
import com.talvitia.desktop.power.TxsdApiClient
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.settings.SettingsStore
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class AppTest {
    /**
     * One temp directory per test instance, shared by the settings file, the power store and the
     * DTC cache.
     */
    private val dir = Files.createTempDirectory("app")

    @Test
    fun languageChosenAtFirstStartAndInSettingsRelabelsTheRail() = runComposeUiTest {
        LanguageManager.setLanguage(Language.RU)
        val store = SettingsStore(dir.resolve("settings.properties"))
        val controller = DiagnosticController(store)
        // This SecureStore reads null for every key and drops writes and deletes, so no session
        // can be restored.
        val account = AccountManager(null, object : SecureStore {
            override fun read(key: String): String? = null
            override fun write(key: String, value: String) = Unit
            override fun delete(key: String) = Unit
        })
        val offline = object : Transport {
            override fun send(request: HttpRequest2) = error("not sent")
        }
        val tokens = object : TokenSource {
            override suspend fun getAccessToken() = error("signed out")
            override suspend fun getRefreshToken() = error("signed out")
        }
        val power = StageSession(PowerStore(dir.resolve("power.json")), FileUploader(TxsdApiClient(offline), tokens))
        val dtc = DtcAnalysisRepository(DtcClient(DtcAnalysisApi(offline), tokens), DtcAnalysisCache(dir), onUnauthorized = {})
        try {
            // As Main composes the window: the picker over App while no language is saved.
            setContent {
                App(controller, account, power, dtc, BugReportClient(offline))
                // The picker shows only while the saved language is null, so picking one and
                // pressing Continue must remove it.
                if (store.settings.collectAsState().value.language == null) LanguagePicker(store)
            }
            onNodeWithText("Выберите язык").assertExists()
            onNodeWithText("English").performClick()
            onNodeWithText("Continue").performClick()
            // Clicking English relabels the picker, so its English title is the one checked to be
            // gone after Continue.
            onNodeWithText("Choose language").assertDoesNotExist()
            onNodeWithText("My Logs").assertExists()

            onNodeWithText("Settings").performClick()
            // The bug report gets the controller's session log.
            onNodeWithText("Send bug report").performScrollTo().performClick()
            onNodeWithText("attached to the report: connection_", substring = true).assertExists()
            onNodeWithText("Cancel").performClick()
            onNodeWithText("English ▾").performScrollTo().performClick()
            onNodeWithText("Русский").performClick()
            onNodeWithText("Мои логи").assertExists()
            onNodeWithText("Настройки").assertExists()
            // A fresh SettingsStore on the same file reads "ru", so the switch reached the file
            // and not only memory.
            assertEquals("ru", SettingsStore(dir.resolve("settings.properties")).settings.value.language)
        } finally {
            controller.shutdown()
        }
    }

    @Test
    fun aSimulatedLogIsNotSentForAGraph() {
        // Builds a SavedLog whose file name is the id plus .csv, with the given simulation flag.
        fun log(id: String, simulation: Boolean) = SavedLog(id, "$id.csv", 0L, "", "", "1.0.0", simulation, 2)
        val notice = mutableStateOf(false)
        val buildLogId = mutableStateOf("")
        val openLogId = mutableStateOf("car")
        val page = mutableStateOf(AppPage.MY_LOGS.ordinal)
        val library = mutableStateOf(LogLibrarySnapshot(listOf(log("sim", true), log("car", false))))
        val buildGraph = BuildGraphReference(library, notice, buildLogId, openLogId, page)
        // A simulated log only raises the notice: the build id stays empty and the page stays on
        // My Logs.
        buildGraph("sim")
        assertTrue(notice.value)
        assertEquals("" to AppPage.MY_LOGS.ordinal, buildLogId.value to page.value)
        buildGraph("car")
        // A real log sets the build id, clears the open-log id that was "car" and switches to the
        // power page.
        assertEquals(Triple("car", "", AppPage.POWER.ordinal), Triple(buildLogId.value, openLogId.value, page.value))
    }
}
