/*
 * Describes one identifier read through service 22 for a profile and turns a reply into named
 * values. The profile's address yields a hex tag that, with the family and the four-digit DID,
 * forms qualifiedId; revision extends it into versioned and per-field keys.
 */
package com.talvitia.desktop.diagnostics

data class EnhancedDid(
    val profile: EnhancedProfile,
    val did: Int,
    val fields: List<EnhancedField>,
    val minimumBytes: Int,
    val maximumBytes: Int = minimumBytes,
    val rawReason: String? = null,
    val intervalMs: Long = 1_000L,
    val revision: Int = 1,
) {
    val identifiers: DiagnosticAddress get() = profile.address

    val formatTag: String get() = buildString {
        // For tx 0x7E0 and rx 0x7E8 without extensions this gives 7E0R7E8; a tx extension of 1
        // gives 7E0_01R7E8.
        append(String.format("%X", identifiers.txId))
        identifiers.txExtension?.let { append(String.format("_%02X", it)) }
        append(String.format("R%X", identifiers.rxId))
        identifiers.rxExtension?.let { append(String.format("_%02X", it)) }
    }

    val qualifiedId: String get() =
        String.format("${profile.family}.$formatTag.22.%04X", did)

    val versionedId: String get() = "$qualifiedId.V$revision"

    fun isLengthValid(bytes: ByteArray): Boolean = bytes.size in minimumBytes..maximumBytes

    fun getFieldId(field: EnhancedField): String = "$qualifiedId.${field.id}.V$revision"

    /**
     * Returns nothing when the length is out of range or rawReason is set; fields that decode to
     * null are left out.
     */
    fun decodeFields(bytes: ByteArray): Map<String, Double> =
        if (!isLengthValid(bytes) || rawReason != null) emptyMap() else fields.mapNotNull { field ->
            field.decode(bytes)?.let { getFieldId(field) to it }
        }.toMap()

    fun describe(): String = String.format(
        "${profile.family} · %X/%X · 22 %04X · ${profile.id}",
        identifiers.txId,
        identifiers.rxId,
        did,
    )
}
