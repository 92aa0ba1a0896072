package com.talvitia.desktop.dtc

import com.talvitia.desktop.account.JsonUtils
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/**
 * Finished analyses on disk: `<id>.json` holds the detail in the server's own shape (read back
 * through [DtcCodec]) and `<id>.pdf` the report file. A finished analysis no longer changes, so
 * its copy stays valid; an unreadable file counts as not cached.
 */
class DtcAnalysisCache(private val directory: Path) {

    fun detail(requestId: Int): DtcAnalysisDetail? = runCatching {
        val root = JsonUtils.parseObject(Files.readString(file(requestId, "json")))!!
        DtcAnalysisDetail(
            DtcCodec.parseAnalysis(root["request"] as JsonObject),
            DtcCodec.parseReport(root["report"] as JsonObject),
        )
    }.getOrNull()

    /** Only a finished (done or failed) analysis is kept. */
    fun putDetail(detail: DtcAnalysisDetail) {
        val summary = detail.summary
        if (summary.status.isActive) return
        val root = buildJsonObject {
            putJsonObject("request") {
                put("request_id", summary.requestId)
                put("status", summary.status.name.lowercase())
                put("dtc_code", summary.dtcCode)
                put("code_count", summary.codeCount)
                summary.cost?.let { put("cost", it) }
                put("car_label", summary.carLabel)
                put("engine", summary.engine)
                put("created_at", summary.createdAt)
                put("updated_at", summary.updatedAt)
            }
            putJsonObject("report") {
                putJsonObject("sections") {
                    put("description", detail.report.sections.description)
                    put("causes", detail.report.sections.causes)
                    put("recommendations", detail.report.sections.recommendations)
                }
                put("report_text", detail.report.reportText)
                put("has_pdf", detail.report.hasPdf)
            }
        }
        write(file(summary.requestId, "json"), root.toString().toByteArray())
    }

    fun pdf(requestId: Int): ByteArray? = runCatching { Files.readAllBytes(file(requestId, "pdf")) }.getOrNull()

    fun putPdf(requestId: Int, bytes: ByteArray) = write(file(requestId, "pdf"), bytes)

    private fun file(requestId: Int, extension: String): Path = directory.resolve("$requestId.$extension")

    // Written beside the target and moved over it, so a reader never sees half a file.
    private fun write(target: Path, bytes: ByteArray) {
        Files.createDirectories(directory)
        val temp = Files.createTempFile(directory, ".dtc-", ".tmp")
        try {
            Files.write(temp, bytes)
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temp)
        }
    }
}
