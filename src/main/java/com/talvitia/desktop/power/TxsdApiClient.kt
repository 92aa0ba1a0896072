/*
 * Calls a remote power-run service through a pluggable Transport: it submits run logs as multipart
 * POSTs and reads request lists, request details and result images with GETs. Every call sends
 * bearer-token headers built by authHeaders. JSON reads go through getJson, which turns a non-200
 * status, an unparseable body or an explicit "ok": false into ApiException carrying the server's
 * error string. postRequest instead turns timeouts and I/O failures into ChargeResult values
 * paired with status 0. Parsing is lenient: entries missing required ids are dropped, missing text
 * becomes empty and missing timestamps become 0.
 */
package com.talvitia.desktop.power

import com.talvitia.desktop.account.getBoolean
import com.talvitia.desktop.account.getLong
import com.talvitia.desktop.account.getString
import com.talvitia.desktop.account.parseObject
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.http.HttpTimeoutException
import java.time.Duration
import java.util.UUID

/**
 * Mobile Power API v2.
 */
class TxsdApiClient(
  private val http: Transport = HttpTransport(),
  private val baseUrl: String = "https://powerapi.example",
  private val userAgent: String = "TXSD-Desktop",
) {
  /**
   * Submits one run as a multipart form with a `run_id` field.
   *
   * A timeout maps to [ChargeResult.Unanswered], any other I/O failure to
   * [ChargeResult.Network].
   */
  fun postRequest(
    token: String,
    runId: PowerRunId,
    form: PowerRequestForm,
    fileName: String,
    bytes: ByteArray,
  ): Pair<Int, ChargeResult> {
    // A random UUID with its dashes removed makes a boundary unlikely to occur inside the field
    // values or file bytes. The same string must appear in both the body and the Content-Type
    // header.
    val boundary =
      "----TXSD" +
        UUID.randomUUID()
          .toString()
          .replace("-", "")
    val runIdPair =
      listOf(
        "run_id" to runId.toKey(),
      )
    // run_id is placed before the form's own pairs.
    val fields = runIdPair + form.toPairs()
    val body =
      buildMultipartBody(
        boundary = boundary,
        fields = fields,
        fileName = fileName,
        fileBytes = bytes,
      )
    // Map plus lets a later key replace an earlier one. authHeaders sets no Content-Type, so the
    // multipart type is simply added.
    val headers =
      authHeaders(token) +
        mapOf(
          "Content-Type" to "multipart/form-data; boundary=$boundary",
        )

    // HttpTimeoutException is a subclass of IOException, so it must be caught first. Swapping the
    // two catches would report every timeout as Network.
    val response =
      try {
        http.send(
          HttpRequest2(
            method = "POST",
            url = baseUrl + "/api/v2/request",
            headers = headers,
            body = body,
            timeout = requestTimeout,
          ),
        )
      } catch (_: HttpTimeoutException) {
        return 0 to ChargeResult.Unanswered
      } catch (_: IOException) {
        return 0 to ChargeResult.Network
      }

    return response.status to toResult(response)
  }

  /** Lists the account's requests; entries that cannot be parsed are skipped. */
  fun listRequests(token: String): List<PowerRequest> {
    val json = getJson(token, "/api/v2/requests")
    // A missing or non-array "requests" value gives an empty list. Non-object items and entries
    // that parseRequest rejects are dropped.
    return (json["requests"] as? JsonArray ?: emptyList()).mapNotNull { item ->
      (item as? JsonObject)?.let(::parseRequest)
    }
  }

  /** Loads one request with its results and messages. */
  fun getRequestDetail(
    token: String,
    requestId: Int,
  ): PowerRequestDetail {
    val json = getJson(token, "/api/v2/request/$requestId")
    // Unlike list entries, a missing or unparseable request fails the whole call. It is reported
    // with status 200 because getJson has already accepted the HTTP response.
    val request =
      (json["request"] as? JsonObject)?.let(::parseRequest)
        ?: throw ApiException(HttpURLConnection.HTTP_OK, "malformed")

    val results =
      (json["results"] as? JsonArray ?: emptyList()).mapNotNull { item ->
        val obj = item as? JsonObject ?: return@mapNotNull null
        // A result without an id is skipped, while a missing type or caption becomes an empty
        // string.
        PowerResult(
          id = obj.getLong("id")?.toInt() ?: return@mapNotNull null,
          type = obj.getString("result_type").orEmpty(),
          caption = obj.getString("caption").orEmpty(),
          createdAt = obj.getLong("created_at") ?: 0L,
        )
      }

    val messages =
      (json["messages"] as? JsonArray ?: emptyList()).mapNotNull { item ->
        val obj = item as? JsonObject ?: return@mapNotNull null
        // fromOperator is true only when direction is exactly "admin"; any other or absent value
        // counts as false.
        PowerMessage(
          fromOperator = obj.getString("direction") == "admin",
          text = obj.getString("text").orEmpty(),
          createdAt = obj.getLong("created_at") ?: 0L,
        )
      }

    return PowerRequestDetail(request = request, results = results, messages = messages)
  }

  /**
   * Pulls one result image into memory.
   *
   * Anything but a non-empty 200 with an image content type fails with the
   * server's error, or `not_an_image`.
   */
  fun downloadResultImage(
    token: String,
    resultId: Int,
  ): ByteArray {
    val path = "/api/v2/results/$resultId/file"
    // The image body is binary, so this skips getJson and uses a longer 60-second timeout.
    val response = sendGet(token, path, Duration.ofSeconds(60))
    // A missing Content-Type counts as not an image, and lowercasing lets "Image/PNG" pass.
    val isImage =
      response.contentType
        ?.lowercase()
        ?.startsWith("image/") ?: false

    if (response.status != HttpURLConnection.HTTP_OK || !isImage || response.body.isEmpty()) {
      // Failure bodies may still be JSON. If there is no parseable "error", the message falls back
      // to not_an_image, even for a 500 response.
      val json = parseObject(response.bodyText)
      throw ApiException(
        response.status,
        json?.getString("error") ?: "not_an_image",
      )
    }
    return response.body
  }

  private fun authHeaders(token: String): Map<String, String> =
    mapOf(
      "Authorization" to "Bearer $token",
      "User-Agent" to userAgent,
      "Accept" to "application/json",
    )

  private fun sendGet(
    token: String,
    path: String,
    timeout: Duration,
  ): HttpResponse2 =
    http.send(
      HttpRequest2(
        method = "GET",
        url = baseUrl + path,
        headers = authHeaders(token),
        body = null,
        timeout = timeout,
      ),
    )

  /** Maps the server's error JSON onto [ApiException]. */
  private fun getJson(
    token: String,
    path: String,
  ): JsonObject {
    val response = sendGet(token, path, Duration.ofSeconds(30))

    val json = parseObject(response.bodyText)
    // An absent "ok" passes; only an explicit false fails. For example, 200 with
    // {"ok":false,"error":"x"} throws ApiException(200, "x"), and 404 with a non-JSON body throws
    // "HTTP 404".
    if (response.status != HttpURLConnection.HTTP_OK ||
      json == null ||
      json.getBoolean("ok") == false
    ) {
      throw ApiException(
        response.status,
        json?.getString("error") ?: "HTTP ${response.status}",
      )
    }
    return json
  }

  /**
   * Returns null when request_id or status is missing, so callers can skip or reject the entry.
   */
  private fun parseRequest(j: JsonObject): PowerRequest? =
    PowerRequest(
      requestId = j.getLong("request_id")?.toInt() ?: return null,
      carLabel = j.getString("car_label").orEmpty(),
      status = j.getString("status") ?: return null,
      statusTitle = j.getString("status_title").orEmpty(),
      createdAt = j.getLong("created_at") ?: 0L,
      updatedAt = j.getLong("updated_at") ?: 0L,
      resultCount = j.getLong("result_count")?.toInt() ?: 0,
    )

  companion object {
    /** Timeout for submitting a run. */
    private val requestTimeout: Duration = Duration.ofSeconds(90)
  }
}
