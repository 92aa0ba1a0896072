package com.talvitia.desktop.diagnostics

/**
 * The engine × transmission part-number compatibility matrix. A pure function
 * of already-read DID payloads — no I/O.
 */
object EcuCompatibility {

    /** Default diagnostic address range. */
    val defaultRange = DiagnosticAddress(txId = 0x07E0, rxId = 0x07E8)

    /** Engine part number → compatible transmission part numbers. */
    private val compatibility: Map<String, Set<String>> = mapOf(
        "8V0906259K" to setOf("0003"),
        "8V0906259H" to setOf("0001", "0002"),
        "8V0906259E" to setOf("0002"),
        "8V0906264M" to setOf("0001"),
        "5G0906259Q" to setOf("0005", "0006", "0007"),
        "5G0906259D" to setOf("0004"),
        "5G0906259A" to setOf("0004", "0006"),
        "5G0906259L" to setOf("0002"),
    )

    /** Returns the trimmed ASCII part number, or `null` when the DID payload
     *  isn't a plausible part number (1..32 bytes, printable ASCII only). */
    private fun extractText(outcome: Outcome): String? {
        // Any outcome other than Outcome.Value, or a null payload, yields no part number.
        val bytes = outcome as? Outcome.Value ?: return null
        val data = bytes.data ?: return null
        if (data.size !in 1..32) return null
        // Masking with 0xFF reads bytes as unsigned, so 0x80..0xFF are rejected instead of turning
        // negative.
        if (data.any { it.toInt() and 0xFF !in 0x20..0x7E }) return null
        // Trimming comes after validation, so space-padded payloads still match catalogue keys.
        return String(data, Charsets.US_ASCII).trim()
    }

    /** Whether an engine-ECU part number and a transmission-ECU part number are
     *  catalogued as compatible. Either input invalid/unreadable → `false`. */
    fun isCompatible(engineDid: Outcome, transmissionDid: Outcome): Boolean {
        val engine = extractText(engineDid) ?: return false
        val transmission = extractText(transmissionDid) ?: return false
        // Lookup is exact and case-sensitive, and an engine missing from the map counts as
        // incompatible.
        return compatibility[engine]?.contains(transmission) ?: false
    }

    /**
     * Builds an `engine/transmission` key from the validated part numbers.
     * Returns `null` for any missing or malformed input.
     */
    fun buildKey(engineDid: Outcome, transmissionDid: Outcome): String? {
        val engine = extractText(engineDid) ?: return null
        val transmission = extractText(transmissionDid) ?: return null
        // Engine needs 8..16 uppercase letters or digits and transmission 1..16. Lowercase or
        // inner spaces give null.
        if (!Regex("[A-Z0-9]{8,16}").matches(engine) || !Regex("[A-Z0-9]{1,16}").matches(transmission)) return null
        return "$engine/$transmission"
    }

    /** Whether [did] belongs to the `vag-simos-research` profile. */
    fun isSimosResearch(did: EnhancedDid): Boolean = did.profile.id == "vag-simos-research"
}
