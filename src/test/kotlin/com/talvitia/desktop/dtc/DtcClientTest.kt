/*
 * Checks how DtcAnalysisRepository handles an expired session. Each call goes through DtcClient to
 * a scripted transport, and a 401 is retried once with the refresh token before the repository
 * reports SignedOut. The transport pops one queued status and body per request and records every
 * request, so the Authorization headers can be compared.
 */
package com.talvitia.desktop.dtc

import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.HttpResponse2
import com.talvitia.desktop.power.Outcome
import com.talvitia.desktop.power.PowerRunId
import com.talvitia.desktop.power.TokenSource
import com.talvitia.desktop.power.Transport
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DtcClientTest {
    /**
     * Scripted responses, consumed in order; a request with none queued throws
     * NoSuchElementException from removeFirst.
     */
    private val answers = ArrayDeque<Pair<Int, String>>()
    private val sent = mutableListOf<HttpRequest2>()
    private val transport = object : Transport {
        override fun send(request: HttpRequest2): HttpResponse2 {
            sent += request
            val (status, body) = answers.removeFirst()
            return HttpResponse2(status, body.toByteArray(), "application/json", null)
        }
    }
    /**
     * Fixed tokens: a first attempt sends old, and the retry sends new.
     */
    private val tokens = object : TokenSource {
        override suspend fun getAccessToken() = "old"
        override suspend fun getRefreshToken() = "new"
    }

    @Test
    fun a401IsRetriedOnceWithARefreshedToken(@TempDir dir: Path) = runBlocking {
        var unauthorized = 0
        val repository = DtcAnalysisRepository(
            DtcClient(DtcAnalysisApi(transport, "http://dtc.test", "TXSD-Desktop/test"), tokens),
            cache = DtcAnalysisCache(dir),
            onUnauthorized = { unauthorized++ },
        )
        val detail = """{"request":{"request_id":7,"status":"done","dtc_code":"P0171"},
            "report":{"sections":{"description":"Lean"},"report_text":"**Lean**","has_pdf":true}}"""
        // The first call gets a 401, and its retry gets the detail.
        answers += listOf(401 to """{"error":"auth_required"}""", 200 to detail)
        val first = assertIs<Outcome.Ok<DtcAnalysisDetail>>(repository.getDetail(7))
        assertEquals("Lean", first.value.report.sections.description)
        // Shows that the retry happened and carried the refresh token.
        assertEquals(listOf("Bearer old", "Bearer new"), sent.map { it.headers["Authorization"] })
        // A finished analysis is served from the cache afterwards.
        assertEquals(first, repository.getDetail(7))
        // No third request was sent, so the cached detail answered the second call.
        assertEquals(2, sent.size)

        answers += listOf(401 to "", 401 to "")
        // Both attempts get 401, so the result is SignedOut and onUnauthorized runs once.
        assertEquals(Outcome.SignedOut, repository.listSummaries())
        assertEquals(1, unauthorized)

        // A submit gets the same single retry, and the second answer is final.
        answers += listOf(401 to "", 200 to """{"ok":true,"request_id":8}""")
        val request = DtcAnalysisRequest(
            PowerRunId(), DtcSampleData.codes, "WVWZZZ1KZAW000001", "03C906056AB", "",
            "1.2.0", "", "", "", "", "", "", "", "", "", "", "en",
        )
        // The request_id in the 200 body becomes the submit result.
        assertEquals(RunResult.Ok(8), repository.submitAnalysis(request))
        assertEquals("Bearer new", sent.last().headers["Authorization"])
    }
}
