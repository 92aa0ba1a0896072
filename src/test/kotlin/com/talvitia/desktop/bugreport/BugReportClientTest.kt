/*
 * Checks how BugReportClient turns an HTTP status and JSON body into a BugReportResult, using a
 * stub transport that answers every request with one fixed response.
 */
package com.talvitia.desktop.bugreport

import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.HttpResponse2
import com.talvitia.desktop.power.Transport
import com.talvitia.desktop.session.NamedBytes
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class BugReportClientTest {
    /**
     * Runs one send through a fresh client whose stub always returns the given status and body,
     * with both trailing response fields null.
     */
    private fun answer(status: Int, body: String): BugReportResult = runBlocking {
        val transport = object : Transport {
            override fun send(request: HttpRequest2) = HttpResponse2(status, body.toByteArray(), null, null)
        }
        // Dispatchers.Unconfined starts the work on the calling thread, so runBlocking gets the
        // result without another dispatcher.
        BugReportClient(transport, dispatcher = Dispatchers.Unconfined).send(NamedBytes("log.txt", byteArrayOf(1)), "m")
    }

    @Test
    fun statusesMapToTheirResults() {
        // 413 maps to TooLarge even with an empty body, and 429 maps to RateLimited whatever its
        // error text says.
        assertEquals(BugReportResult.TooLarge, answer(413, ""))
        assertEquals(BugReportResult.RateLimited, answer(429, """{"error":"slow down"}"""))
        assertEquals(BugReportResult.Failed("bad_file"), answer(400, """{"error":"bad_file"}"""))
        // "ok": true counts whatever the status.
        assertEquals(BugReportResult.Sent(3), answer(429, """{"ok":true,"report_id":3}"""))
    }
}
