/*
 * Tests PowerBuildForm, PowerAsideContent and PowerRequestDialog against FakePowerServer, a
 * Transport that answers according to the URL path. Each test builds a StageSession over a
 * PowerStore in its own temporary directory, with a FileUploader whose TxsdApiClient talks to the
 * fake server. The first test checks that a simulation log is refused and nothing is uploaded. The
 * second checks that a vehicle log's upload carries its run id and is filed once a 402 is followed
 * by a 200. The third checks that the request list loads and that an opened request shows its
 * message and image.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.v2.runComposeUiTest
import androidx.compose.ui.test.waitUntilExactlyOneExists
import com.talvitia.desktop.account.AccountIdentity
import com.talvitia.desktop.account.AccountState
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.log.SavedLog
import com.talvitia.desktop.power.DriveType
import com.talvitia.desktop.power.FileUploader
import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.HttpResponse2
import com.talvitia.desktop.power.PowerCar
import com.talvitia.desktop.power.PowerStore
import com.talvitia.desktop.power.PowerStoreState
import com.talvitia.desktop.power.StageSession
import com.talvitia.desktop.power.TokenSource
import com.talvitia.desktop.power.Transmission
import com.talvitia.desktop.power.Transport
import com.talvitia.desktop.power.TuningStage
import com.talvitia.desktop.power.TxsdApiClient
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.nio.file.Path
import javax.imageio.ImageIO
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

/** The power server as a fake [Transport]: one request (7) with a message and a PNG result. */
private class FakePowerServer : Transport {
    /**
     * The first answer is a 402 insufficient_tokens refusal. A test swaps it for a 200 to let the
     * next send through.
     */
    var uploadAnswer = HttpResponse2(402, """{"ok":false,"error":"insufficient_tokens"}""".toByteArray(), "application/json", null)
    /**
     * Each upload body is kept as text so tests can search its multipart fields.
     */
    val uploads = mutableListOf<String>()

    /**
     * Answers are chosen by the path after the base URL the client was built with. Any other path
     * gets a 404 with an empty body.
     */
    override fun send(request: HttpRequest2): HttpResponse2 = when (request.url.substringAfter("http://power.test")) {
        "/api/v2/request" -> uploadAnswer.also { uploads += String(request.body!!) }
        "/api/v2/requests" -> json("""{"requests":[$REQUEST]}""")
        "/api/v2/request/7" -> json("""{"request":$REQUEST,"results":[{"id":11,"result_type":"image","caption":"Power and torque"}],
            "messages":[{"direction":"admin","text":"Your graph is ready","created_at":1700000000}]}""")
        "/api/v2/results/11/file" -> HttpResponse2(200, png(), "image/png", null)
        else -> HttpResponse2(404, ByteArray(0), null, null)
    }

    private fun json(text: String) = HttpResponse2(200, text.toByteArray(), "application/json", null)

    /**
     * The image is a real 2×2 RGB PNG, so the dialog can decode it and report its size.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    companion object {
        // Request 7 has the status "done" and a car label. It is served both in the request list
        // and as the detail of request 7.
        const val REQUEST = """{"request_id":7,"car_label":"VW Golf 2012","status":"done","created_at":1700000000}"""
    }
}

@OptIn(ExperimentalTestApi::class)
class PowerPageTest {
    private val server = FakePowerServer()
    private val signedIn = AccountState(identity = AccountIdentity.SignedIn("driver@example.com"))

    /**
     * The token source returns fixed strings, and the fake server never reads them.
     */
    private fun services(dir: Path) = StageSession(
        PowerStore(dir.resolve("power.json")),
        FileUploader(TxsdApiClient(server, "http://power.test"), object : TokenSource {
            override suspend fun getAccessToken() = "token"
            override suspend fun getRefreshToken() = "token"
        }),
    )

    /**
     * Only the simulation flag differs between the tests that use this log.
     */
    private fun log(simulation: Boolean) = SavedLog("log-1", "TXSD_DESKTOP_2025-01-01_10-00-00.csv", 0L, "", "", "1.0", simulation, 2)

    @BeforeTest
    fun english() = LanguageManager.setLanguage(Language.EN)

    @Test
    fun simulationLogIsRefusedWithTheNotice(@TempDir dir: Path) = runComposeUiTest {
        // The file supplier throws if it is called, so the test also shows that the log's file is
        // not read for a simulation log.
        setContent { PowerBuildForm(log(true), services(dir), signedIn, { error("never read") }, {}, {}, {}) }
        onNodeWithText("Simulation runs cannot be sent to the operator", substring = true).assertExists()
        onNodeWithText("Send to the operator").assertDoesNotExist()
        // Nothing reached the upload path.
        assertTrue(server.uploads.isEmpty())
    }

    @Test
    fun vehicleLogIsSentWithItsRunId(@TempDir dir: Path) = runComposeUiTest {
        val services = services(dir)
        // A complete car profile is saved in the report store before the form is composed.
        services.reportStore.saveCar(PowerCar(make = "VW", model = "Golf", year = "2012", engine = "2.0 TSI", stage = TuningStage.STAGE_1,
            transmission = Transmission.MANUAL, drivetrain = DriveType.FRONT, tires = "225/45 R17", weight = "1350"))
        // The log file is a single header line with an unknown VIN and CALID.
        val file = Files.writeString(dir.resolve("run.csv"), "TXSD 1.0 | VIN unknown | ECU CALID unknown\n")
        var sent: Int? = null
        // The fifth argument receives the request id once a send is accepted.
        setContent { PowerBuildForm(log(false), services, signedIn, { file }, { sent = it }, {}, {}) }

        // 402: the tokens are short, and the form says so.
        onNodeWithText("Send to the operator").performScrollTo().performClick()
        // This waits up to 5 s for the 402 notice.
        waitUntilExactlyOneExists(hasText("Not enough tokens to build the graph."), 5_000)
        // The run id kept for log-1 must be the value of the run_id multipart field, framed by
        // CRLF as multipart/form-data requires. single() also asserts that exactly one upload has
        // been made so far.
        val runId = services.reportStore.runFor("log-1").runId.toKey()
        assertTrue(server.uploads.single().contains("name=\"run_id\"\r\n\r\n$runId\r\n"))

        // Accepted: the request is filed against the log.
        server.uploadAnswer = HttpResponse2(200, """{"ok":true,"request_id":7}""".toByteArray(), "application/json", null)
        onNodeWithText("Send to the operator").performScrollTo().performClick()
        // sent becomes 7, taken from the request_id in the 200 answer.
        waitUntil(timeoutMillis = 5_000) { sent == 7 }
        // The store files request 7 against log-1.
        assertEquals(7, services.reportStore.state.value.runs.getValue("log-1").requestId)
    }

    @Test
    fun requestListOpensARequestWithItsMessagesAndGraph(@TempDir dir: Path) = runComposeUiTest {
        val services = services(dir)
        setContent {
            // The live request list drives the aside panel, and open holds the id of the request
            // the user picked.
            val requests by services.liveReports.state.collectAsState()
            var open by remember { mutableStateOf<Int?>(null) }
            Column {
                // Every argument is empty, null or a no-op, except the callback that sets open and
                // the requests list.
                PowerAsideContent(emptyList(), {}, null, {}, PowerStoreState(), null, { open = it }, {}, true, {}, requests)
            }
            // The dialog is shown while open is set, and closing it clears open.
            open?.let { PowerRequestDialog(it, services) { open = null } }
        }
        // This loads /api/v2/requests directly and blocks until the list arrives.
        kotlinx.coroutines.runBlocking { services.liveReports.loadRequests() }
        // The car label and status come from REQUEST.
        onNodeWithText("VW Golf 2012", substring = true).assertExists()
        onNodeWithText("Done").assertExists()
        // Opening request 7 fetches /api/v2/request/7 and then the file of result 11.
        onNodeWithText("Request #7").performClick()

        waitUntilExactlyOneExists(hasText("Your graph is ready"), 5_000)
        // The 2×2 size comes from the PNG served by png().
        waitUntilExactlyOneExists(hasText("2×2 — the operator's original file"), 5_000)
        // The image's description is the result caption.
        onNodeWithContentDescription("Power and torque").assertExists()
    }
}
