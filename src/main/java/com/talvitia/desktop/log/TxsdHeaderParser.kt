/*
 * Builds and reads the semicolon-separated log header "# TXSD Desktop[ (ИМИТАЦИЯ)];VIN=…;CALID=…",
 * and turns log column names into LogColumn descriptions. Column parsing resolves a PID, value
 * kind, state labels and sensor metadata from ParameterCatalog labels, SensorCatalog and
 * SignalLookup. parseParameterName recognizes sensor names by shortening catalog labels with
 * abbreviateUnits, the same way formatValueWithUnit shortens them.
 */
package com.talvitia.desktop.log

import com.talvitia.desktop.diagnostics.SensorCatalog
import com.talvitia.desktop.diagnostics.SignalLookup
import com.talvitia.desktop.diagnostics.ValueKind
import com.talvitia.desktop.session.ParameterCatalog

object TxsdHeaderParser {
    /**
     * Groups are display name, PID of uppercase letters, digits, '_' or '.', and an optional unit
     * without nested parentheses; "Boost [RPM] (bar)" gives "Boost", "RPM", "bar".
     */
    private val labelPattern = Regex("""^(.+) \[([A-Z0-9_.]+)](?: \(([^()]*)\))?$""")
    private val vendorPrefixPattern = Regex("""^(VAG|BMW|MERCEDES) · """)
    private val unitSuffixPattern = Regex(""" \((кПа|бар|мбар|гПа|мг/такт|%|°C|В|мс|kPa|bar|mbar|hPa|mg/stroke|V|ms)\)$""")
    /**
     * The lazy name group leaves a final parenthesized part to group 2, so "Boost (мбар)" gives
     * "Boost" and "мбар"; without parentheses the whole string is the name, and an empty string
     * does not match.
     */
    private val labelValuePattern = Regex("""^(.+?)(?: \(([^()]*)\))?$""")

    /**
     * The simulation marker goes into the first segment, which isSimulation inspects.
     */
    fun buildHeader(vin: String, calId: String, simulation: Boolean = false): String =
        "# TXSD Desktop${if (simulation) " (ИМИТАЦИЯ)" else ""};VIN=${sanitizeHeaderValue(vin)};CALID=${sanitizeHeaderValue(calId)}"

    /**
     * Each segment splits at its first '=' only, so values may contain '='; segments without '='
     * are dropped, and for a repeated key the last one wins.
     */
    fun parseHeaderFields(header: String): Map<String, String> =
        header.split(';').mapNotNull { segment ->
            val parts = segment.removePrefix("# ").split('=', limit = 2)
            if (parts.size == 2) parts[0] to parts[1] else null
        }.toMap()

    /**
     * A SOURCE=SIMULATION field is also accepted as a simulation mark.
     */
    fun isSimulation(header: String): Boolean =
        header.substringBefore(';').contains("ИМИТАЦИЯ") || parseHeaderFields(header)["SOURCE"] == "SIMULATION"

    /**
     * Extra fields are dropped, a missing VIN or CALID becomes empty, and the simulation flag is
     * kept.
     */
    fun normalizeHeader(header: String): String {
        val fields = parseHeaderFields(header)
        return buildHeader(fields["VIN"].orEmpty(), fields["CALID"].orEmpty(), isSimulation(header))
    }

    /**
     * Needs the exact title, exactly three segments and keys exactly VIN and CALID; "VIN=a;VIN=b"
     * has three segments but fails the key check.
     */
    fun isStandardHeader(header: String): Boolean {
        val expectedPrefixes = setOf("# TXSD Desktop", "# TXSD Desktop (ИМИТАЦИЯ)")
        if (header.substringBefore(';') !in expectedPrefixes) return false
        if (header.split(';').size != 3) return false
        val fields = parseHeaderFields(header).keys
        return fields == setOf("VIN", "CALID")
    }

    /**
     * Формирует подпись параметра: для датчиков из каталога подпись сокращается,
     * а дополнительная метка, если она есть, добавляется в скобках.
     */
    fun formatValueWithUnit(id: String, value: String): String {
        val extra = ParameterCatalog.activeExtraLabels[id] ?: ""
        // Only catalogued sensors lose the vendor prefix and get abbreviated; other values pass
        // through unchanged.
        val v = if (SensorCatalog.findByKey(id) == null) {
            value
        } else {
            // Example: "VAG · Давление наддува (кПа)" with extra "кПа" becomes "Давление наддува",
            // then "Давл. наддува", then "Давл. наддува (кПа)" after the append below.
            abbreviateUnits(vendorPrefixPattern.replace(value, ""), hideRussianUnits = extra.isNotBlank())
        }
        val unit = if (extra.isBlank()) "" else " ($extra)"
        return "$v$unit"
    }

    /**
     * Сокращает подпись: "Давление" -> "Давл.", "Pressure" -> "Press." и т.д.;
     * при необходимости убирает единицу измерения в скобках в конце.
     */
    fun abbreviateUnits(text: String, hideRussianUnits: Boolean): String {
        // The unit is stripped first because the pattern is anchored at the end of the text.
        var result = if (hideRussianUnits) unitSuffixPattern.replace(text, "") else text
        result = result
            .replace("Давление", "Давл.")
            .replace("давление", "давл.")
            .replace("Температура", "Т°")
            .replace("температура", "т°")
        result = result.replace(Regex("""цилиндр (\d)"""), "цил. $1")
        result = result.replace("Pressure", "Press.")
            .replace("pressure", "press.")
            .replace("Temperature", "Temp.")
            .replace("temperature", "temp.")
        result = result.replace(Regex("""cylinder (\d)"""), "cyl. $1")
        return result
    }

    /**
     * Парсит человекочитаемое имя параметра (например "Boost (мбар)") без
     * технического PID.
     */
    fun parseParameterName(name: String): LogColumn? {
        val match = labelValuePattern.matchEntire(name) ?: return null
        var displayName = match.groupValues[1]
        var unit = match.groupValues[2]
        // A purely numeric part such as "Lambda (2)" stays in the name, and the column gets no
        // unit.
        if (unit.isNotEmpty() && unit.all(Char::isDigit)) {
            displayName = name
            unit = ""
        }

        // Exact label matches are tried first, only among keys that are not catalogued sensors.
        val exactKeys = allCatalogEntries()
            .filter { (key, label) -> label == displayName && SensorCatalog.findByKey(key) == null }
            .map { it.key }
            .distinct()
        if (exactKeys.isNotEmpty()) {
            // When several distinct keys share the label, the column is still returned, with a
            // null pid and NUMBER kind.
            val pid = exactKeys.singleOrNull()
            return LogColumn(
                displayName,
                pid,
                unit.takeIf { it.isNotBlank() },
                kind = if (pid != null && SignalLookup.isKnownSignal(pid)) SignalLookup.getSignalType(pid) else ValueKind.NUMBER,
                states = if (pid != null && SignalLookup.isKnownSignal(pid)) SignalLookup.getValueLabels(pid) else emptyMap()
            )
        }

        // Sensor labels are shortened as in formatValueWithUnit, hiding the unit only when the
        // name carried one, and then compared with displayName.
        val dynamicSensors = allCatalogEntries()
            .filter { (sensorKey, label) ->
                SensorCatalog.findByKey(sensorKey) != null && abbreviateUnits(vendorPrefixPattern.replace(label, ""), unit.isNotBlank()) == displayName
            }
            .map { it.key }
            .distinct()
            .mapNotNull { SensorCatalog.findByKey(it) }
        // Key, route and revision are set only when exactly one sensor matches; identifiers and
        // source need one distinct value. Ambiguous matches still mark the column experimental.
        val dynamicKey = dynamicSensors.singleOrNull()?.formatValue()
        val identifiers = dynamicSensors.map { it.definition.identifiers }.distinct().singleOrNull()
        val source = dynamicSensors.map { it.definition.profile.source }.distinct().singleOrNull()
        // With no match, a plain NUMBER column with experimental false is returned, so null comes
        // only from a failed regex match.
        return LogColumn(
            displayName,
            dynamicKey,
            unit.takeIf { it.isNotBlank() },
            kind = if (dynamicKey != null && SignalLookup.isKnownSignal(dynamicKey)) SignalLookup.getSignalType(dynamicKey) else ValueKind.NUMBER,
            ecu = identifiers?.rxId,
            states = if (dynamicKey != null && SignalLookup.isKnownSignal(dynamicKey)) SignalLookup.getValueLabels(dynamicKey) else emptyMap(),
            source = source,
            route = dynamicSensors.singleOrNull()?.definition?.describe(),
            decoderRevision = dynamicSensors.singleOrNull()?.let { "enhanced-20261028-v2/" + it.definition.revision },
            experimental = dynamicSensors.isNotEmpty()
        )
    }

    /**
     * Base labels precede alternative ones, and a key in both maps appears twice, which is why the
     * callers apply distinct().
     */
    private fun allCatalogEntries(): List<Map.Entry<String, String>> =
        ParameterCatalog.activeBaseLabels.entries.toList() + ParameterCatalog.activeAltLabels.entries

    /** Разбирает имя колонки вида "Name [PID] (unit)". */
    fun parseLabelledParameter(name: String): LogColumn? {
        val match = labelPattern.matchEntire(name) ?: return null
        val displayName = match.groupValues[1]
        val rawPid = match.groupValues[2]
        val unit = match.groupValues[3]
        val curated = SensorCatalog.findByKey(rawPid)
        val normalizedId = SensorCatalog.normalizeKey(rawPid)
        // True when normalizeKey changes the raw PID; then a fixed source and revision replace the
        // sensor's own.
        val catalogued = normalizedId != rawPid
        return LogColumn(
            displayName,
            rawPid,
            unit.takeIf { it.isNotBlank() },
            kind = if (SignalLookup.isKnownSignal(rawPid)) SignalLookup.getSignalType(rawPid) else ValueKind.NUMBER,
            ecu = curated?.definition?.identifiers?.rxId,
            states = if (SignalLookup.isKnownSignal(rawPid)) SignalLookup.getValueLabels(rawPid) else emptyMap(),
            source = if (catalogued) "https://data.example/pid/PIDList22-USA.csv" else curated?.definition?.profile?.source,
            route = curated?.definition?.describe(),
            decoderRevision = if (catalogued) {
                "enhanced-20261025-v1/1"
            } else {
                // The sensor's revision is appended to a fixed prefix.
                curated?.let { "enhanced-20261028-v2/${it.definition.revision}" }
            },
            experimental = curated != null
        )
    }

    /**
     * Semicolons, CR and LF become spaces so a value cannot add fields or lines; "AB;C\n" becomes
     * "AB C".
     */
    private fun sanitizeHeaderValue(value: String) =
        value.replace(Regex("[;\\r\\n]"), " ").trim()
}
