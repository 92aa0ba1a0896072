/*
 * Runs the DTC analysis screens against FakeDtcServer in three cases. In the first, a submitted
 * analysis is followed from the form to the reports list, the report viewer and its saved PDF. In
 * the second, a guest is asked to sign in and is then refused with 402. In the third, demo mode
 * answers without any request. Screens joins the form, the reports page and the viewer through two
 * local states, and config builds a repository and car cache in a fresh temporary directory on
 * each call. Every server answer is fixed except the analysis status, which the test flips by
 * setting done.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talvitia.desktop.account.AccountIdentity
import com.talvitia.desktop.account.AccountState
import com.talvitia.desktop.account.EntitlementSnapshot
import com.talvitia.desktop.dtc.CarCache
import com.talvitia.desktop.dtc.DtcAnalysisApi
import com.talvitia.desktop.dtc.DtcAnalysisCache
import com.talvitia.desktop.dtc.DtcAnalysisRepository
import com.talvitia.desktop.dtc.DtcClient
import com.talvitia.desktop.dtc.DtcCodeItem
import com.talvitia.desktop.dtc.DtcScan
import com.talvitia.desktop.dtc.SyncConfig
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.HttpResponse2
import com.talvitia.desktop.power.TokenSource
import com.talvitia.desktop.power.Transport
import com.talvitia.desktop.storage.DataPaths
import java.nio.file.Files
import java.time.Instant
import java.util.Collections
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

/** The DTC analysis server as the tests play it: every request is kept, the answers are fixed. */
private class FakeDtcServer(private val submitStatus: Int) : Transport {
    /**
     * A synchronized list, as the transport may be called from threads other than the test's.
     */
    val requests: MutableList<HttpRequest2> = Collections.synchronizedList(mutableListOf())
    /**
     * Volatile so a flip made by the test is seen by the next send on any thread; until then every
     * row reads processing.
     */
    @Volatile var done = false

    override fun send(request: HttpRequest2): HttpResponse2 {
        requests += request
        // Only the path after the fixed base URL selects the answer, and any unknown path gets 404
        // not_found.
        val path = request.url.substringAfter("https://api.example")
        val status = if (done) "done" else "processing"
        // The same row serves the list and the detail answer, so both show request 7 with 2 codes
        // and the Skoda Octavia label.
        val row = """{"request_id":7,"status":"$status","dtc_code":"P0171","code_count":2,"cost":3,""" +
            """"car_label":"Skoda Octavia","engine":"1.8 TSI","created_at":1767000000,"updated_at":1767000000}"""
        return when (path) {
            "/api/v2/dtc-analysis" -> json(submitStatus, if (submitStatus == 200) """{"ok":true,"request_id":7}""" else """{"error":"insufficient_tokens"}""")
            "/api/v2/dtc-analyses" -> json(200, """{"analyses":[$row]}""")
            "/api/v2/dtc-analysis/7" -> json(
                200,
                """{"request":$row,"report":{"sections":{"description":"Lean mixture **bank 1**",""" +
                    """"causes":"1. Vacuum leak","recommendations":"- Check the PCV valve"},"has_pdf":true}}""",
            )
            "/api/v2/dtc-analysis/7/file" -> HttpResponse2(200, PDF, "application/pdf", null)
            else -> json(404, """{"error":"not_found"}""")
        }
    }

    private fun json(status: Int, body: String) = HttpResponse2(status, body.toByteArray(), "application/json", null)

    companion object {
        val PDF = "%PDF-1.4 test report".toByteArray()
    }
}

@OptIn(ExperimentalTestApi::class)
class DtcAnalysisTest {
    private val vin = "TMBAB41Z012345678"
    private val draft = DtcScan(
        codes = listOf(DtcCodeItem("P0171", DtcCodeItem.CodeStatus.STORED), DtcCodeItem("P2187", DtcCodeItem.CodeStatus.PENDING)),
        vin = vin, calid = "03C906056", cvn = "", adapterInfo = "Test adapter", freezeFrame = "RPM: 800",
    )
    private val signedIn = AccountState(
        identity = AccountIdentity.SignedIn("driver"),
        entitlement = EntitlementSnapshot("u1", 10, 0, 10, 0, 10, null, Instant.EPOCH, null, 3L),
    )

    private fun config(server: FakeDtcServer): SyncConfig {
        val dir = Files.createTempDirectory("dtc-test")
        val tokens = object : TokenSource {
            override suspend fun getAccessToken() = "token"
            override suspend fun getRefreshToken() = "token"
        }
        val repository = DtcAnalysisRepository(DtcClient(DtcAnalysisApi(server), tokens), DtcAnalysisCache(dir.resolve("cache")), {})
        // The draft's VIN is given a cached model and engine before any screen is shown.
        val cars = CarCache(dir.resolve("dtc_car.json"))
        cars.putCar(vin, CarCache.Car(model = "Skoda Octavia", engine = "1.8 TSI", power = "152", year = "2011"))
        return SyncConfig(repository, cars)
    }

    /** The form, then the reports page once sent, with the viewer over it: as the DTC tab joins them. */
    @Composable
    private fun Screens(config: SyncConfig, demo: Boolean, account: AccountState) {
        var notice by remember { mutableStateOf<String?>(null) }
        var open by remember { mutableStateOf<Int?>(null) }
        // The form stays until its notice callback supplies text. From then on the reports page
        // shows that notice, and an id passed to its open callback puts the viewer over it until
        // it is closed.
        if (notice == null) {
            DtcReportForm(Modifier.fillMaxSize(), draft, demo, account, config, {}, {}, { notice = it }, {})
        } else {
            // The short poll interval lets the flip of done show as READY within the 10 s wait.
            DtcReportsPage(Modifier.fillMaxSize(), demo, account, config, 1, notice, {}, {}, { open = it }, pollMs = 100)
        }
        open?.let { ReportViewerDialog(it, demo, config, { open = null }, {}) }
    }

    /**
     * Waits up to 10 s for any node with the text, so a text shown more than once does not fail
     * the wait as onNodeWithText would.
     */
    private fun ComposeUiTest.waitForText(text: String, substring: Boolean = false) =
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

    private fun ComposeUiTest.runAnalysis() {
        // The button may exist before it is enabled, so the wait retries the assertion until it
        // passes; the Start click then confirms the run.
        waitUntil(timeoutMillis = 10_000) { runCatching { onNodeWithText("Run the analysis").assertIsEnabled() }.isSuccess }
        onNodeWithText("Run the analysis").performClick()
        onNodeWithText("Start").performClick()
    }

    @Test
    fun submittedAnalysisIsFollowedToItsReportAndPdf() = runComposeUiTest {
        LanguageManager.setLanguage(Language.EN)
        val server = FakeDtcServer(200)
        setContent { Screens(config(server), demo = false, account = signedIn) }
        // Waits until the cached car's label is shown on the form.
        waitForText("Skoda Octavia")
        runAnalysis()
        waitForText("ANALYSING")
        onNodeWithText("Analysis #7 sent.", substring = true).assertExists()
        // The first request must be the multipart submit, carrying the run_id field, the pending
        // code P2187 and the car label.
        val submit = server.requests.first().body!!.decodeToString()
        assertTrue("name=\"run_id\"" in submit && "P2187" in submit && "Skoda Octavia" in submit)

        // From here the list and detail answers say done, so polling turns the row READY.
        server.done = true
        waitForText("READY")
        // The row title joins the car label with the code_count of 2 from the row.
        onNodeWithText("Skoda Octavia · 2 codes").performClick()
        waitForText("Possible causes")
        onNodeWithText("Lean mixture bank 1").assertExists()
        // The numbered cause is shown with two spaces after its number.
        onNodeWithText("1.  Vacuum leak").assertExists()
        onNodeWithText("Save PDF").performClick()
        // The file name carries request id 7, and the file must hold exactly the bytes served for
        // the file path.
        val saved = DataPaths.dtcReportsDir.resolve("TXSD_AI_DTC_7.pdf")
        waitUntil(timeoutMillis = 10_000) { Files.exists(saved) }
        assertEquals(FakeDtcServer.PDF.decodeToString(), Files.readString(saved))
    }

    @Test
    fun signInComesFirstAndA402ShowsTheTokenMessageAndSendsNothingMore() = runComposeUiTest {
        LanguageManager.setLanguage(Language.EN)
        val server = FakeDtcServer(402)
        // A snapshot state, so setting account below recomposes the screens as a signed-in user.
        var account by mutableStateOf(AccountState(identity = AccountIdentity.Guest))
        setContent { Screens(config(server), demo = false, account = account) }
        waitForText("Sign in to run the analysis.")
        // A guest gets the sign-in prompt in place of the run button.
        assertTrue(onAllNodesWithText("Run the analysis").fetchSemanticsNodes().isEmpty())

        account = signedIn
        runAnalysis()
        waitForText("Not enough tokens to run the analysis.")
        waitForIdle()
        // Only the refused submit is sent: no list or detail request follows a 402.
        assertEquals(listOf("POST"), server.requests.map { it.method })
        // The reports page never replaces the form, because no notice was set.
        assertTrue(onAllNodesWithText("MY REPORTS").fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun demoModeShowsTheDemoReportWithoutAServer() = runComposeUiTest {
        LanguageManager.setLanguage(Language.EN)
        val server = FakeDtcServer(200)
        // Demo mode with a default AccountState still lets the analysis run.
        setContent { Screens(config(server), demo = true, account = AccountState()) }
        runAnalysis()
        waitForText("READY")
        // The demo report has its own car and four codes, unrelated to the draft.
        onNodeWithText("Skoda Octavia A5 · 4 codes").performClick()
        waitForText("unmetered air", substring = true)
        // Nothing reached the server during the whole demo flow.
        assertTrue(server.requests.isEmpty())
    }
}
