/*
 * Writes and reads the header line of CSV reports, builds and recognizes their timestamped file
 * names, and formats data rows. formatHeader sanitizes every field so that headerPattern can match
 * the output, which lets parseHeader read back the version, VIN and CALID. Names from fileName
 * satisfy isReportFileName only while duplicateIndex stays below 1000.
 */
package com.talvitia.desktop.power

import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.roundToInt

object ReportFiles {
    /**
     * The hyphens and underscore match the digit layout that fileNamePattern expects.
     */
    private val timestampFormat = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")
    /**
     * Version and VIN must contain no whitespace, while CALID takes the rest of the line, spaces
     * included.
     */
    private val headerPattern = Regex("""^TXSD (\S+) \| VIN (\S+) \| ECU CALID (.+)$""")
    private val fileNamePattern =
        Regex("""^TXSD_DESKTOP_(SIM_)?\d{4}-\d{2}-\d{2}_\d{2}-\d{2}-\d{2}(_\d{1,3})?\.csv$""")

    data class Metadata(val version: String, val vin: String, val calid: String)

    fun formatHeader(version: String?, vin: String?, calid: String?): String {
        val safeVersion = sanitize(version, collapseSpaces = false)
        val safeVin = sanitize(vin, collapseSpaces = false)
        val safeCalid = sanitize(calid, collapseSpaces = true)
        return "TXSD $safeVersion | VIN $safeVin | ECU CALID $safeCalid"
    }

    fun parseHeader(header: String): Metadata? {
        // A leading byte-order mark and surrounding whitespace are stripped before matching, so a
        // header read with a BOM still parses.
        val match = headerPattern.matchEntire(header.removePrefix("\uFEFF").trim()) ?: return null
        return Metadata(
            version = match.groupValues[1],
            vin = match.groupValues[2],
            calid = match.groupValues[3]
        )
    }

    fun isReportFileName(name: String): Boolean = fileNamePattern.matches(name)

    /**
     * Only the prefix is checked, not the full name pattern.
     */
    fun isSimFileName(name: String): Boolean = name.startsWith("TXSD_DESKTOP_SIM_")

    fun fileName(time: LocalDateTime, sim: Boolean, duplicateIndex: Int): String {
        val timestamp = timestampFormat.format(time)
        val sim = if (sim) "SIM_" else ""
        // An index of zero or less adds no suffix, and 2 adds "_2" before ".csv".
        val duplicate = if (duplicateIndex > 0) "_$duplicateIndex" else ""
        return "TXSD_DESKTOP_$sim$timestamp$duplicate.csv"
    }

    fun formatRow(power: Double, boost: Double?, timing: Double?): String {
        // Locale.US keeps the decimal point a dot, so commas stay column separators. Power
        // 123.456, boost 1.5 and null timing give "123.46,2,,-".
        return "%.2f,%s,%s,-".format(Locale.US, power, boost?.roundToInt()?.toString() ?: "", timing?.roundToInt()?.toString() ?: "")
    }

    // Replaces control characters and the field separator, normalizes whitespace; empty values become "unknown".
    private fun sanitize(value: String?, collapseSpaces: Boolean): String {
        // The pipe and control characters become spaces first, so a value cannot break the " | "
        // field layout.
        val sanitized = (value ?: "")
            .replace(Regex("[\\p{Cntrl}|]"), " ")
            .trim()
        // For "ab|c\t1" this gives "ab c 1" with collapsing and "abc1" without, so only CALID
        // keeps inner single spaces.
        return (if (collapseSpaces) sanitized.replace(Regex("\\s+"), " ") else sanitized.replace(Regex("\\s+"), ""))
            .ifEmpty { "unknown" }
    }
}
