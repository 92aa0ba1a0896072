/*
 * Loads a bundled tab-separated table of generic OBD-II trouble codes on first use and answers
 * description lookups against it. Both the list and the map built from it are lazy, so a missing
 * resource, a malformed line or a duplicate code throws on first access, not at startup.
 */
package com.talvitia.desktop.diagnostics

object DtcCatalog {
    val entries: List<Pair<String, String>> by lazy { loadEntries() }
    private val entryMap: Map<String, String> by lazy { entries.toMap() }

    /**
     * The input is trimmed and uppercased before lookup, so " p0420 " is looked up as "P0420"; an
     * unknown code yields null.
     */
    fun findDescription(code: String): String? =
        entryMap[code.trim().uppercase()]

    fun describe(code: String): String =
        findDescription(code) ?: "Description not available in the generic OBD-II database"

    private fun loadEntries(): List<Pair<String, String>> {
        val resource = checkNotNull(DtcCatalog::class.java.getResourceAsStream(
            "/obd2-dtc-en.tsv",
        )) { "Generic OBD-II catalog is missing" }
        val parsed = resource.bufferedReader().useLines { lines ->
            lines.filter(::isEntryLine).map(::parseEntry).toList()
        }
        // Codes must be unique because toMap keeps only the last description for a repeated key.
        check(parsed.map(Pair<String, String>::first).distinct().size == parsed.size) {
            "Duplicate OBD-II codes"
        }
        return parsed
    }

    // Blank lines and lines starting with '#' are skipped.
    private fun isEntryLine(line: String): Boolean =
        line.isNotBlank() && !line.startsWith('#')

    // Each entry is "<code>\t<description>".
    private fun parseEntry(line: String): Pair<String, String> {
        val parts = line.split('\t', limit = 2)
        check(parts.size == 2 &&
            parts[0].matches(Regex("(?:P[02]|[BCU]0)[0-9A-F]{3}")) &&
            parts[1].isNotBlank()
        ) { "Invalid generic OBD-II catalog entry" }
        return parts[0] to parts[1]
    }
}
