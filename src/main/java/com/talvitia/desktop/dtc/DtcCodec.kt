/*
 * Turns a DtcAnalysisRequest into ordered name/value fields and a multipart body, and maps the
 * JSON answers back into RunResult, DtcAnalysisSummary and DtcAnalysisReport. On the submit path,
 * DtcAnalysisApi calls toFormFields, passes the result to toMultipart with its fresh boundary, and
 * then hands the response to parseSubmitResult. Text fields are read through the private
 * stringField, which readString exposes, so missing or non-text values become empty strings rather
 * than nulls. parseAnalysis throws ApiException when the id or status is missing; the other
 * readers fall back to defaults instead.
 */
package com.talvitia.desktop.dtc

import com.talvitia.desktop.account.JsonUtils
import com.talvitia.desktop.power.ApiException
import com.talvitia.desktop.power.HttpResponse2
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Multipart form assembly and response mapping for the DTC analysis API.
 */
object DtcCodec {

    /**
     * The form fields of the POST, in the order they are sent.
     */
    fun toFormFields(request: DtcAnalysisRequest): List<Pair<String, String>> {
        // codes.first() throws when the list is empty, so a request must carry at least one code.
        return listOf(
            "run_id" to request.runId.toKey(),
            // The first code on its own, next to the full list in dtc_codes.
            "dtc_code" to request.codes.first().code,
            "dtc_codes" to buildJsonArray {
                // The whole code list is serialized into one JSON array string, with one object of
                // code and wire status per entry, and sent as a single form value.
                request.codes.forEach { code ->
                    add(
                        buildJsonObject {
                            put("code", code.code)
                            put("status", code.status.wire)
                        },
                    )
                }
            }.toString(),
            "vin" to request.vin,
            "calid" to request.calid,
            "cvn" to request.cvn,
            "app_version" to request.appVersion,
            "adapter_info" to request.adapterInfo,
            "model" to request.model,
            "engine" to request.engine,
            "power" to request.power,
            "fuel" to request.fuel,
            "transmission" to request.transmission,
            "year" to request.year,
            "mileage" to request.mileage,
            "problem" to request.problem,
            "freeze_frame" to request.freezeFrame,
            "lang" to request.lang,
        )
    }

    /**
     * Assembles the multipart body: one CRLF-terminated block per field,
     * then the closing boundary line.
     */
    fun toMultipart(boundary: String, fields: List<Pair<String, String>>): ByteArray {
        val out = ByteArrayOutputStream()
        // Every line, including the blank separator and each value, ends with CRLF, and values are
        // written as UTF-8 without any escaping.
        fun line(text: String) = out.write((text + "\r\n").toByteArray(Charsets.UTF_8))
        for ((name, value) in fields) {
            line("--$boundary")
            line("Content-Disposition: form-data; name=\"$name\"")
            line("")
            line(value)
        }
        // The trailing two dashes mark the final boundary and close the form.
        line("--$boundary--")
        return out.toByteArray()
    }

    /**
     * Maps the POST answer to a [RunResult].
     */
    fun parseSubmitResult(response: HttpResponse2): RunResult {
        val root = JsonUtils.parseObject(response.bodyText)
        // A missing request_id, or one of 0 or below, leaves requestId null, so an ok:true answer
        // with request_id 0 is still not a success.
        val requestId = root?.let { JsonUtils.getLong(it, "request_id") }?.toInt()
            ?.takeIf { it > 0 }
        // Success needs ok:true and a positive request_id.
        if (response.status == 200 &&
            root != null && JsonUtils.getBoolean(root, "ok") == true && requestId != null
        ) {
            return RunResult.Ok(requestId)
        }
        val error = root?.let { JsonUtils.getString(it, "error") }.orEmpty()
        // Only a whole-seconds Retry-After counts: " 30 " gives 30, and any other form gives null.
        val retryAfter = response.retryAfter?.trim()?.toIntOrNull()
        // Order matters here: 401 and 402 win over any error code, and error codes win over 429
        // and 503. So a 503 carrying auth_unavailable becomes AccountUnavailable, and a 429
        // carrying daily_cap_exceeded becomes DailyCap.
        return when {
            // A 200 that is not a success is a malformed answer.
            response.status == 200 -> RunResult.Failed("malformed answer")
            response.status == 401 || error == "auth_required" -> RunResult.AuthRequired
            response.status == 402 -> RunResult.InsufficientTokens
            error == "hold_expired" -> RunResult.HoldExpired
            error == "duplicate_run" -> RunResult.DuplicateRun
            error == "run_id_conflict" -> RunResult.RunIdConflict
            error == "daily_cap_exceeded" -> RunResult.DailyCap
            response.status == 429 -> RunResult.RateLimited(retryAfter)
            error == "auth_unavailable" -> RunResult.AccountUnavailable
            response.status == 503 -> RunResult.BillingUnavailable(retryAfter)
            else -> RunResult.Failed(error.ifBlank { "HTTP ${response.status}" })
        }
    }

    @Throws(ApiException::class)
    fun parseAnalysis(obj: JsonObject): DtcAnalysisSummary {
        val requestId = JsonUtils.getLong(obj, "request_id")?.toInt()
            ?: throw ApiException(200, "malformed")
        val status = JsonUtils.getString(obj, "status")
            ?: throw ApiException(200, "malformed")
        // A code_count that is missing or below 1 reads as 1, missing timestamps read as 0, and a
        // missing cost stays null.
        return DtcAnalysisSummary(
            requestId = requestId,
            dtcCode = obj.stringField("dtc_code"),
            codeCount = (JsonUtils.getLong(obj, "code_count")?.toInt() ?: 1).coerceAtLeast(1),
            cost = JsonUtils.getLong(obj, "cost")?.toInt(),
            carLabel = obj.stringField("car_label"),
            engine = obj.stringField("engine"),
            status = DtcAnalysisStatus.fromString(status),
            createdAt = JsonUtils.getLong(obj, "created_at") ?: 0L,
            updatedAt = JsonUtils.getLong(obj, "updated_at") ?: 0L,
        )
    }

    fun parseReport(obj: JsonObject): DtcAnalysisReport {
        // A missing or non-object sections entry yields three empty texts, and a missing has_pdf
        // reads as false.
        val sections = obj["sections"] as? JsonObject ?: JsonObject(emptyMap())
        return DtcAnalysisReport(
            sections = ReportText(
                description = sections.stringField("description"),
                causes = sections.stringField("causes"),
                recommendations = sections.stringField("recommendations"),
            ),
            reportText = obj.stringField("report_text"),
            hasPdf = JsonUtils.getBoolean(obj, "has_pdf") ?: false,
        )
    }

    /**
     * Strings read defensively: a value that arrives as a number is carried
     * as its plain text; anything else reads as empty.
     */
    private fun JsonObject.stringField(key: String): String =
        when (val element = this[key]) {
            is JsonPrimitive -> if (element.isString || element.content.toDoubleOrNull() != null)
                // A number such as 2015 reads as "2015"; booleans and JSON null read as empty,
                // because their content does not parse as a number.
                element.content else ""
            else -> ""
        }

    /**
     * Public entry to the same lenient read, used by DtcAnalysisApi.decodeVin for the car fields.
     */
    fun readString(obj: JsonObject, key: String): String = obj.stringField(key)
}
