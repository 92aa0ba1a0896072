package com.talvitia.desktop.dtc

import com.talvitia.desktop.account.JsonUtils
import com.talvitia.desktop.power.ApiException
import com.talvitia.desktop.power.HttpRequest2
import com.talvitia.desktop.power.HttpTransport
import com.talvitia.desktop.power.Transport
import java.io.IOException
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Client for the DTC analysis API (v2): submitting an analysis, VIN decoding,
 * the analysis history, a single analysis and its PDF report. Every call
 * carries the bearer token and goes through the given [Transport].
 */
class DtcAnalysisApi(
    private val http: Transport = HttpTransport(),
    private val baseUrl: String = "https://api.example",
    private val userAgent: String = "TXSD-Desktop",
) {

    /**
     * Submits an analysis request as a multipart form.
     *
     * @return the HTTP status (0 when no answer arrived) and the classified
     *   answer.
     */
    fun submitRun(bearer: String, request: DtcAnalysisRequest): Pair<Int, RunResult> {
        // A fresh boundary for every request.
        val boundary = "----TXSD" + UUID.randomUUID().toString().replace("-", "")
        val parts = DtcCodec.toMultipart(boundary, DtcCodec.toFormFields(request))
        val response = try {
            http.send(
                HttpRequest2(
                    method = "POST",
                    url = "$baseUrl/api/v2/dtc-analysis",
                    headers = authHeaders(bearer) + ("Content-Type" to
                        "multipart/form-data; boundary=$boundary"),
                    body = parts,
                    timeout = REQUEST_TIMEOUT,
                ),
            )
        } catch (_: HttpTimeoutException) {
            // HttpTimeoutException is a subclass of IOException, so this catch has to stay ahead
            // of the next one. If the two were swapped, a timeout would be reported as Network.
            return 0 to RunResult.Unanswered               // timed out: the outcome is unknown
        } catch (_: java.io.IOException) {
            return 0 to RunResult.Network
        }
        return response.status to DtcCodec.parseSubmitResult(response)
    }

    /**
     * Decodes a VIN into car details. The VIN is trimmed and upper-cased
     * first; `null` when it is not 17 letters or digits (nothing is sent
     * then), on a network error, or for an unusable answer.
     */
    fun decodeVin(bearer: String, vin: String): DtcCarInfo? {
        val key = vin.trim().uppercase()
        // Only A-Z and 0-9 can pass, so the VIN can go into the query string without encoding.
        if (!VIN_PATTERN.matches(key)) return null
        val response = try {
            http.send(
                HttpRequest2(
                    method = "GET",
                    url = "$baseUrl/api/v2/dtc-analysis/vin-decode?vin=$key",
                    headers = authHeaders(bearer),
                    body = null,
                    timeout = SHORT_TIMEOUT,
                ),
            )
        } catch (_: java.io.IOException) {
            return null
        }
        val envelope = JsonUtils.parseObject(response.bodyText)
        // A missing ok counts as success. Only an explicit false rejects the answer.
        if (response.status != 200 || envelope == null ||
            JsonUtils.getBoolean(envelope, "ok") == false
        ) {
            return null
        }
        // Without a car object there is nothing to return. Missing fields inside it read as empty
        // strings.
        val car = (envelope["car"] as? JsonObject) ?: return null
        return DtcCarInfo(
            make = DtcCodec.readString(car, "make"),
            model = DtcCodec.readString(car, "model"),
            year = DtcCodec.readString(car, "year"),
            engine = DtcCodec.readString(car, "engine"),
            transmission = DtcCodec.readString(car, "transmission"),
        )
    }

    /** The bearer's analysis history. */
    fun listAnalyses(bearer: String): List<DtcAnalysisSummary> {
        val root = getJson(bearer, "/api/v2/dtc-analyses")
        // Status 200 here marks a body that arrived but has the wrong shape. One non-object entry
        // fails the whole list.
        val analyses = (root["analyses"] as? JsonArray)
            ?: throw ApiException(200, "malformed")
        return analyses.map { elem ->
            DtcCodec.parseAnalysis(elem as? JsonObject ?: throw ApiException(200, "malformed"))
        }
    }

    /** One analysis: the request row plus its report. */
    fun getAnalysis(bearer: String, requestId: Int): DtcAnalysisDetail {
        val root = getJson(bearer, "/api/v2/dtc-analysis/$requestId")
        val request = (root["request"] as? JsonObject) ?: throw ApiException(200, "malformed")
        val summary = DtcCodec.parseAnalysis(request)
        // A missing report is not an error: it parses as empty texts with hasPdf false.
        val report = DtcCodec.parseReport(root["report"] as? JsonObject ?: JsonObject(emptyMap()))
        return DtcAnalysisDetail(summary, report)
    }

    /**
     * The PDF report for one analysis. The answer counts only when its
     * content type is `application/pdf` and the body starts with `%PDF-`;
     * anything else throws [ApiException].
     */
    fun downloadPdf(bearer: String, requestId: Int): ByteArray {
        val response = sendGet(
            bearer,
            "/api/v2/dtc-analysis/$requestId/file",
            timeout = Duration.ofSeconds(60),
        )
        // The content type is lowercased and prefix-matched so that parameters such as ";
        // charset=..." still pass. A missing header reads as empty and fails.
        val contentType = response.contentType?.lowercase().orEmpty()
        val isPdf = contentType.startsWith("application/pdf") && hasPdfHeader(response.body)
        if (response.status == 200 && isPdf) return response.body
        // Not a PDF: use the server's error code if it sent one.
        val reason = JsonUtils.parseObject(response.bodyText)
            ?.let { JsonUtils.getString(it, "error") } ?: "not_a_pdf"
        // A 200 whose body is not a PDF also throws, carrying status 200.
        throw ApiException(response.status, reason)
    }

    private fun authHeaders(bearer: String) = mapOf(
        "Authorization" to "Bearer $bearer",
        "User-Agent" to userAgent,
        "Accept" to "application/json",
    )

    @Throws(IOException::class)
    private fun sendGet(
        bearer: String,
        path: String,
        timeout: Duration = Duration.ofSeconds(30),
    ) = http.send(
        HttpRequest2(method = "GET", url = baseUrl + path, headers = authHeaders(bearer), body = null, timeout = timeout),
    )

    /** A GET whose answer must be a 200 JSON object with `ok` not false, else [ApiException]. */
    @Throws(ApiException::class, IOException::class)
    private fun getJson(bearer: String, path: String): JsonObject {
        // Network failures propagate as IOException here, unlike submitRun and decodeVin, which
        // turn them into results.
        val response = sendGet(bearer, path)
        val root = JsonUtils.parseObject(response.bodyText)
        if (response.status != 200 || root == null ||
            JsonUtils.getBoolean(root, "ok") == false
        ) {
            // With no error field, the reason is the status, e.g. "HTTP 502". A non-JSON body
            // gives a null root and lands here even on 200.
            val reason = root?.let { JsonUtils.getString(it, "error") }
                ?: "HTTP ${response.status}"
            throw ApiException(response.status, reason)
        }
        return root
    }

    /**
     * The body must be strictly longer than the magic, so a 5-byte body of just "%PDF-" is
     * refused.
     */
    private fun hasPdfHeader(body: ByteArray): Boolean =
        body.size > pdfHeader.size && pdfHeader.indices.all { body[it] == pdfHeader[it] }

    private companion object {
        /**
         * Submits get 90 s, VIN lookups 10 s, PDF downloads 60 s and other GETs 30 s.
         */
        private val REQUEST_TIMEOUT: Duration = Duration.ofSeconds(90)
        private val SHORT_TIMEOUT: Duration = Duration.ofSeconds(10)
        private val VIN_PATTERN = Regex("^[A-Z0-9]{17}$")

        /** The magic bytes a PDF file starts with. */
        private val pdfHeader = "%PDF-".toByteArray(Charsets.US_ASCII)
    }
}
