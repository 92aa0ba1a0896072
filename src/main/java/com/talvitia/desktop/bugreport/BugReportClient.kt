/*
 * Builds a multipart upload of a session log plus a trimmed message, sends it through the injected
 * Transport on the given dispatcher, and turns the reply into a BugReportResult. send fetches an
 * optional bearer token first, then assembles the body and headers, and only then makes the
 * request. Timeouts and I/O errors become Network before any response parsing. The companion's
 * truncate caps the log size before it goes into the body.
 */
package com.talvitia.desktop.bugreport

import com.talvitia.desktop.account.JsonUtils
import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.buildMultipartBody
import com.talvitia.desktop.power.TokenSource
import com.talvitia.desktop.power.Transport
import com.talvitia.desktop.session.NamedBytes
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CancellationException

/**
 * Uploads a session log to `POST /api/v2/bug-report` and maps the outcome to a
 * [BugReportResult].
 */
class BugReportClient(
    private val client: Transport,
    private val tokenProvider: TokenSource? = null,
    private val baseUrl: String = "https://service.example",
    private val userAgent: String = "TXSD-Desktop",
    private val logger: (String) -> Unit = {},
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /** Sends [log] with [message]. Without a token the report goes out without sign-in. */
    suspend fun send(log: NamedBytes?, message: String): BugReportResult = withContext(dispatcher) {
        // A null log returns NoLog before any token fetch or network call.
        if (log == null) return@withContext BugReportResult.NoLog

        // A missing provider or a failed token fetch yields null, so the upload goes out without
        // an Authorization header.
        val token = fetchToken()
        // The random hex suffix keeps the boundary unlikely to occur in the log bytes, and the
        // same value must appear in the Content-Type header.
        val boundary = "----TXSD" + UUID.randomUUID().toString().replace("-", "")
        // The message is trimmed and then cut to 4000 chars, so a 5000-char message sends only its
        // first 4000.
        val fields = listOf(
            "platform" to "windows",
            "message" to message.trim().take(MAX_MESSAGE_CHARS),
        )
        val body = buildMultipartBody(
            boundary = boundary,
            fields = fields,
            fileName = log.name,
            fileBytes = truncate(log.bytes),
            contentType = "application/octet-stream",
        )
        val headers = buildMap<String, String> {
            put("User-Agent", userAgent)
            put("Accept", "application/json")
            put("Content-Type", "multipart/form-data; boundary=$boundary")
            if (token != null) put("Authorization", "Bearer $token")
        }

        // HttpTimeoutException subclasses IOException, so it must be caught first to get its own
        // log line; both map to Network.
        val response = try {
            client.send(
                HttpRequest2(
                    method = "POST",
                    url = "$baseUrl/api/v2/bug-report",
                    headers = headers,
                    body = body,
                    timeout = UPLOAD_TIMEOUT,
                ),
            )
        } catch (_: HttpTimeoutException) {
            logger("[BUG-REPORT] no answer in time")
            return@withContext BugReportResult.Network
        } catch (_: IOException) {
            logger("[BUG-REPORT] network failure")
            return@withContext BugReportResult.Network
        }

        val payload = JsonUtils.parseObject(response.bodyText)
        // Success needs a parsed JSON object with ok true, whatever the status; otherwise 413 and
        // 429 are checked before falling back to Failed.
        val result = if (payload != null && JsonUtils.getBoolean(payload, "ok") == true) {
            // 0 if the server sends no report id.
            val id = (JsonUtils.getLong(payload, "report_id") ?: 0L).toInt()
            BugReportResult.Sent(id)
        } else if (response.status == 413) {
            BugReportResult.TooLarge
        } else if (response.status == 429) {
            BugReportResult.RateLimited
        } else {
            // Failed carries the server's error text when it is non-blank, else a code such as
            // "HTTP 500".
            BugReportResult.Failed((payload?.let { JsonUtils.getString(it, "error") }?.ifBlank { null }) ?: "HTTP ${response.status}")
        }
        // Logs either the report id or the result's simple class name, as in "RateLimited (no
        // sign-in)".
        logger("[BUG-REPORT] ${(result as? BugReportResult.Sent)?.let { "sent as report ${it.reportId}" } ?: result::class.java.simpleName}${if (token == null) " (no sign-in)" else ""}")
        result
    }

    private suspend fun fetchToken(): String? {
        val provider = tokenProvider ?: return null
        return try {
            provider.getAccessToken()
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            null
        }
    }

    companion object {
        private const val MAX_MESSAGE_CHARS = 4000
        private val UPLOAD_TIMEOUT: Duration = Duration.ofSeconds(90)

        /** Compress-free guard: keeps the first line and the tail of an oversized log. */
        fun truncate(bytes: ByteArray, maxSize: Int = 19 * 1024 * 1024): ByteArray {
            // A log within the limit is returned as the same array.
            if (bytes.size <= maxSize) return bytes
            // The first line is kept only if its newline falls in the first half of the limit;
            // otherwise head is empty.
            val head = bytes.indexOf('\n'.code.toByte()).let { newline ->
                if (newline in 0 until maxSize / 2) newline + 1 else 0
            }
            // The tail is sized so that head plus tail fill maxSize: with size 30, maxSize 20 and
            // the first newline at index 4, head is 5 and tailStart is 15.
            val tailStart = bytes.size - (maxSize - head)
            // The cut moves just past the next newline so the tail begins on a whole line; with no
            // newline the tail is empty.
            val cut = (tailStart until bytes.size).firstOrNull { bytes[it] == '\n'.code.toByte() }?.plus(1) ?: bytes.size
            return bytes.copyOfRange(0, head) + bytes.copyOfRange(cut, bytes.size)
        }
    }
}
