/*
 * Drives the bug report dialog end to end against a fake HTTP transport. sendReport shows the
 * dialog with a fixed session log, types a description, presses Send and waits for the reply text
 * chosen by the HTTP status. Each request the transport receives is kept in sent. The first test
 * inspects that request for the log's file name, its content and the typed text, and the second
 * checks only the rate-limit message for status 429.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talvitia.desktop.bugreport.BugReportClient
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.HttpResponse2
import com.talvitia.desktop.power.Transport
import com.talvitia.desktop.session.NamedBytes
import kotlin.test.Test
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers

@OptIn(ExperimentalTestApi::class)
class BugReportDialogTest {
    /**
     * Filled by the fake transport in sendReport; theReportCarriesTheSessionLog expects exactly
     * one request in it.
     */
    private val sent = mutableListOf<HttpRequest2>()

    private fun sendReport(status: Int, body: String) = runComposeUiTest {
        LanguageManager.setLanguage(Language.EN)
        val transport = object : Transport {
            // Every request gets the same status and body, and is recorded after its response is
            // built.
            override fun send(request: HttpRequest2) = HttpResponse2(status, body.toByteArray(), "application/json", null).also { sent += request }
        }
        // Dispatchers.Unconfined starts the client's coroutine in the caller's thread rather than
        // on a worker pool.
        val client = BugReportClient(transport, dispatcher = Dispatchers.Unconfined)
        setContent {
            BugReportDialog(client, { NamedBytes("connection_1.txt", "VIN WVWZZZ1JZXW000001\n".toByteArray()) }, "connection_1.txt", onClose = {})
        }
        // The first node that accepts text input is taken as the description field.
        onAllNodes(hasSetTextAction())[0].performTextInput("It froze")
        onNodeWithText("Send").performClick()
        // Any status other than 429 must show the success message for report #7, the report_id in
        // the 200 body of the first test.
        val reply = if (status == 429) "Too many attempts. Try again in a minute" else "Thank you for the information, we will look into it shortly (report #7)"
        onNodeWithText(reply).assertExists()
    }

    @Test
    fun theReportCarriesTheSessionLog() {
        sendReport(200, """{"ok":true,"report_id":7}""")
        val body = sent.single().body!!.decodeToString()
        assertTrue("filename=\"connection_1.txt\"" in body && "VIN WVWZZZ1JZXW000001" in body && "It froze" in body)
    }

    @Test
    fun aRateLimitedReportSaysSo() = sendReport(429, "{}")
}
