/*
 * Runs a whole simulated power run through PowerTab with a real DiagnosticController and
 * PowerStore. Its transport and token source throw if they are used, and an AccountManager sits
 * over an empty secure store. The steps are: set the ready phase, start the simulator, wait for
 * the connection, start a run, switch to the pull phase until at least 20 rows arrive, then stop.
 * The checks cover the result notices, the saved log's length and the refusal from Build graph.
 * The finally block shuts the controller down even when an assertion fails.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilAtLeastOneExists
import com.talvitia.desktop.account.AccountManager
import com.talvitia.desktop.account.SecureStore
import com.talvitia.desktop.bridge.DrivePhase
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.power.FileUploader
import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.PowerStore
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.power.TokenSource
import com.talvitia.desktop.power.Transport
import com.talvitia.desktop.power.TxsdApiClient
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.session.DiagnosticController
import com.talvitia.desktop.settings.SettingsStore
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

@OptIn(ExperimentalTestApi::class)
class PowerTabSimulationTest {
    @Test
    fun simulatedRunIsRecordedCheckedAndNeverSent(@TempDir dir: Path) = runComposeUiTest {
        LanguageManager.setLanguage(Language.EN)
        val store = PowerStore(dir.resolve("power.json"))
        val controller = DiagnosticController(SettingsStore(null), store)
        // Neither the transport nor the token source is expected to be reached for a simulation
        // run.
        val services = StageSession(store, FileUploader(TxsdApiClient(object : Transport {
            override fun send(request: HttpRequest2) = error("nothing is sent")
        }), object : TokenSource {
            override suspend fun getAccessToken() = error("signed out")
            override suspend fun getRefreshToken() = error("signed out")
        }))
        // The secure store holds nothing, so the account is signed out.
        val accounts = AccountManager(null, object : SecureStore {
            override fun read(key: String): String? = null
            override fun write(key: String, value: String) = Unit
            override fun delete(key: String) = Unit
        })
        try {
            // The user's way: the simulator steady in 4th gear, start, then the pull to the limiter.
            controller.updateSession { it.setMode(DrivePhase.PowerReady) }
            controller.startSimulation()
            setContent { PowerTab(controller, accounts, services, {}, {}, {}) }
            // This allows up to 30 s for the simulator to connect.
            waitUntil(timeoutMillis = 30_000) { controller.connectionState.value == ConnectionState.Connected }
            onNodeWithText("Start run").performScrollTo().performClick()
            // The phase switches to the pull only after Start run, so the recorded rows cover the
            // pull.
            controller.updateSession { it.setMode(DrivePhase.PowerPull) }
            // While there is no live run the row count is taken as 0.
            waitUntil(timeoutMillis = 10_000) { (controller.powerRun.live.value?.rows ?: 0) >= 20 }
            // Once rows flow, engine speed must no longer read as the dash form.
            onNodeWithContentDescription("Engine speed: \u2014 rpm").assertDoesNotExist()
            onAllNodesWithText("rows · ", substring = true)[0].assertExists()

            // hasClickAction selects the Stop button rather than any other node with the text
            // "Stop".
            onNode(hasText("Stop") and hasClickAction()).performScrollTo().performClick()
            waitUntilAtLeastOneExists(hasText("RUN RECORDED"), 5_000)
            // The finished run must exist, and its logId ties it to the library entry.
            val done = checkNotNull(controller.powerRun.finished.value)
            onNodeWithText("The gear did not change during the recording").assertExists()
            onNodeWithText("A simulation run is not sent to the operator.").assertExists()
            val saved = controller.logLibrary.state.value.logs.single { it.id == done.logId }
            // The saved file has more than 20 lines, which fits the at least 20 rows waited for
            // above.
            assertTrue(Files.readAllLines(controller.logLibrary.copyablePath(saved.id)).size > 20)

            // The run is listed (newest first) with its Build graph link, which refuses a simulation log.
            onNode(hasText("Close") and hasClickAction()).performClick()
            onAllNodesWithText(saved.fileName)[0].assertExists()
            // The first Build graph link belongs to the newest log, which is this run.
            onAllNodes(hasText("Build graph") and hasClickAction())[0].performClick()
            onNodeWithText("Simulation runs cannot be sent to the operator", substring = true).assertExists()
        } finally {
            controller.shutdown()
        }
    }
}
