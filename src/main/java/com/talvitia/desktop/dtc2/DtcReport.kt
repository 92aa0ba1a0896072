/*
 * Turns one diagnostic-trouble-code read session into report content: vehicle identifiers, the
 * read items and the read status of each mode become summary rows, a check-result table,
 * freeze-frame and ECU lines for each code, a file name and a plain-text report. buildReportText
 * puts the others together in order. It takes the check result, which relies on describeMode and
 * complete. Then for each sorted code it adds findFreezeFrames and buildEcuLines, and it ends with
 * the shared disclaimer. The creation time defaults to the moment of construction and feeds both
 * the printed timestamp and the file name.
 */
package com.talvitia.desktop.dtc2

import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.diagnostics.DtcCatalog
import com.talvitia.desktop.diagnostics.DtcFreezeData
import com.talvitia.desktop.diagnostics.DtcFreezeFrame
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.DtcItem
import com.talvitia.desktop.session.DtcModeReadStatus
import com.talvitia.desktop.session.NumberText
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter

data class DtcReport(
    val vin: String?,
    private val calibrationIds: List<String>,
    private val protocol: String?,
    private val voltage: Double?,
    private val parameterCount: Int,
    private val items: List<DtcItem>,
    private val modeStatuses: Map<Int, DtcModeReadStatus>,
    val demo: Boolean,
    private val createdAt: ZonedDateTime = ZonedDateTime.now(),
    val freezeData: DtcFreezeData = DtcFreezeData(),
) {
    init {
        // An empty item list makes construction throw IllegalArgumentException with the localized
        // message, so every report has at least one code.
        require(items.isNotEmpty()) {
            localize(
                "Отчёт доступен только при наличии ошибок",
                "A report is only available when there are codes",
            )
        }
    }

    /**
     * Codes are deduplicated and then sorted as strings. For example, items P0300, P0171 and P0300
     * give [P0171, P0300], and the size of that list is the unique-code count.
     */
    val codes: List<String> = items.map { it.code }.distinct().sorted()

    // Modes 3, 7 and 10: stored, pending and permanent codes.
    val complete: Boolean = listOf(3, 7, 10).all { mode -> modeStatuses[mode]?.isAnswered == true }

    /**
     * The XXX pattern prints the zone offset with a colon, such as +03:00.
     */
    fun formatCreatedAt(): String =
        createdAt.format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss XXX"))

    fun buildFileName(): String {
        // Each character other than an ASCII letter, digit, underscore or hyphen becomes an
        // underscore, and the result is cut to 40 characters. For example, "WVW ZZZ/1" becomes
        // "WVW_ZZZ_1". A null VIN, or one that comes out blank, falls back to NO_VIN.
        val base = vin
            ?.replace(Regex("[^A-Za-z0-9_-]"), "_")
            ?.take(40)
            ?.takeIf { it.isNotBlank() }
            ?: "NO_VIN"
        // The timestamp goes down to milliseconds and uses only hyphens and underscores, so it can
        // sit in a file name, and reports for one VIN differ whenever their milliseconds differ.
        val created = createdAt.format(DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss-SSS"))
        return "${base}_${created}_TXSD_DTC.pdf"
    }

    /**
     * Each row has a label and a list of values. CALID can list several identifiers, while every
     * other row holds exactly one value, with a localized placeholder when the data is missing.
     */
    fun buildSummary(): List<Pair<String, List<String>>> = listOf(
        "VIN" to listOf(vin ?: localize("Не получен", "Not received")),
        "CALID" to calibrationIds.ifEmpty { listOf(localize("Не получен", "Not received")) },
        localize("Протокол", "Protocol") to listOf(protocol ?: localize("Не определён", "Not detected")),
        localize("Напряжение", "Voltage") to listOf(
            voltage?.let { "${NumberText.formatOneDecimal(it)} V" } ?: localize("Не получено", "Not received"),
        ),
        localize("Параметров найдено", "Parameters found") to listOf(parameterCount.toString()),
    )

    /**
     * The final row depends on complete, which is true only when modes 3, 7 and 10 all report
     * isAnswered.
     */
    fun buildCheckResult(): List<Pair<String, String>> = listOf(
        localize("Уникальных кодов DTC", "Unique DTC codes") to codes.size.toString(),
        localize("Сохранённые", "Stored") to describeMode(3, "stored"),
        localize("Ожидающие", "Pending") to describeMode(7, "pending"),
        localize("Постоянные", "Permanent") to describeMode(10, "permanent"),
        localize("Результат чтения", "Read result") to if (complete) {
            localize("Все три типа DTC прочитаны", "All three DTC types were read")
        } else {
            localize("Проверка выполнена частично", "The check was partially completed")
        },
    )

    /**
     * When at least one ECU responded, the result counts the distinct codes whose severity
     * matches. For example, P0300 stored by two ECUs plus P0171 gives 2. The count is shown bare
     * only if isFullySilent is true; otherwise it gets the ≥ prefix. A missing status with no
     * responses falls through to "Not confirmed".
     */
    private fun describeMode(mode: Int, severity: String): String {
        val status = modeStatuses[mode]
        return if ((status?.ecuResponses ?: 0) > 0) {
            val prefix = if (status?.isFullySilent == true) "" else "≥"
            "$prefix${items.filter { it.severity == severity }.map { it.code }.distinct().size}"
        } else if (status?.isAllUnsupported == true) {
            localize("Не поддерживается", "Not supported")
        } else {
            localize("Не подтверждено", "Not confirmed")
        }
    }

    /**
     * The ECUs that reported the code are taken in ascending id order, and their frames are looked
     * up in freezeData. A frame repeated for the same ECU and frame number is kept only once.
     */
    fun findFreezeFrames(code: String): List<DtcFreezeFrame> =
        items.filter { it.code == code }
            .map { it.ecuId }
            .distinct()
            .sorted()
            .flatMap { freezeData.framesFor(it, code) }
            .distinctBy { it.ecu.ecu to it.frame }

    fun buildEcuLines(code: String): List<String> {
        // This produces no lines while freeze data is unchecked, not being read and empty.
        // Otherwise, each ECU that reported the code gets a line with its id in hex, for example
        // 0x7E8 as "ECU 7E8". An ECU whose statusText is null is skipped.
        if (!freezeData.checked && !freezeData.reading && freezeData.frames.isEmpty()) {
            return emptyList()
        }
        return items.filter { it.code == code }
            .map { it.ecuId }
            .distinct()
            .sorted()
            .mapNotNull { ecuId ->
                freezeData.statusText(ecuId, code)?.let { status ->
                    localize("ЭБУ %X: %s", "ECU %X: %s").format(ecuId, status)
                }
            }
    }

    /**
     * The sections are written in this order: build header, identifiers, report title and time,
     * demo marker, check result, codes with their freeze frames and ECU lines, the session notice,
     * then the disclaimer with no newline after it.
     */
    fun buildReportText(): String = buildString {
        appendLine(
            localize(
                "${BuildInfo.appName} · версия ${BuildInfo.appVersion}",
                "${BuildInfo.appName} · version ${BuildInfo.appVersion}",
            ),
        )
        appendLine(BuildInfo.description)
        appendLine("VIN: ${vin ?: localize("Не получен", "Not received")}")
        appendLine("CALID:")
        for (calibration in calibrationIds.ifEmpty { listOf(localize("Не получен", "Not received")) }) {
            appendLine("• $calibration")
        }
        appendLine()
        appendLine(localize("ОТЧЁТ О ДИАГНОСТИКЕ", "DIAGNOSTIC REPORT"))
        appendLine(localize("Сформирован: ${formatCreatedAt()}", "Created: ${formatCreatedAt()}"))
        if (demo) {
            appendLine(localize("ДЕМОНСТРАЦИОННЫЕ ДАННЫЕ · ИМИТАЦИЯ", "DEMO DATA · SIMULATION"))
        }
        appendLine()
        appendLine(localize("РЕЗУЛЬТАТ ПРОВЕРКИ", "CHECK RESULT"))
        for ((name, value) in buildCheckResult()) {
            appendLine("$name: $value")
        }
        appendLine()
        appendLine(localize("ОБНАРУЖЕННЫЕ КОДЫ", "CODES FOUND"))
        for (code in codes) {
            appendLine("$code — ${DtcCatalog.describe(code)}")
            findFreezeFrames(code).forEach { frame ->
                appendLine(
                    localize(
                        "  СТОП-КАДР ${frame.frame} · ЭБУ %X".format(frame.ecu.ecu),
                        "  FREEZE FRAME ${frame.frame} · ECU %X".format(frame.ecu.ecu),
                    ),
                )
                // The read time line appears only for frames that carry readAt.
                frame.readAt?.let { readAt ->
                    appendLine(
                        localize(
                            "  Считан: ${formatTimestamp(readAt)}",
                            "  Read: ${formatTimestamp(readAt)}",
                        ),
                    )
                }
                frame.ecu.values.forEach { value ->
                    appendLine("  ${value.name}: ${formatValue(value)}")
                }
                // The partial-data reason comes from the ECU's own notice, then the session
                // notice, then fixed text.
                if (!frame.ecu.complete) {
                    appendLine(
                        localize(
                            "  Частичные данные: ${frame.ecu.notice ?: freezeData.notice ?: "чтение не завершено"}",
                            "  Partial data: ${frame.ecu.notice ?: freezeData.notice ?: "reading not finished"}",
                        ),
                    )
                }
            }
            buildEcuLines(code).forEach { line -> appendLine("  $line") }
        }
        // The session-wide notice is printed once after all the codes, even if it was already used
        // as a partial-data reason above.
        freezeData.notice?.let { notice ->
            appendLine(localize("Стоп-кадры: $notice", "Freeze frames: $notice"))
        }
        appendLine()
        append(disclaimer)
    }

    companion object {
        /**
         * Because this is a getter, localize runs on every read instead of once when the class
         * loads.
         */
        val disclaimer: String
            get() = localize(
                "Стандартный OBD-II: двигатель и связанные системы силового агрегата. " +
                    "Фирменные ошибки производителя могут быть недоступны. Полное сканирование всех блоков " +
                    "не выполняется. Отчёт содержит считанные коды и справочные расшифровки, а не заключение о причине неисправности.",
                "Standard OBD-II: engine and related powertrain systems. Manufacturer-specific codes may be unavailable. " +
                    "A full scan of all modules is not performed. The report contains the codes read and reference descriptions, " +
                    "not a conclusion about the cause of the fault.",
            )
    }
}
