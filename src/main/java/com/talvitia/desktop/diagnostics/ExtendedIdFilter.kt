package com.talvitia.desktop.diagnostics

internal object ExtendedIdFilter {
    private val knownIds = setOf(0x7E9, 0x7EB, 0x7ED, 0x7EF)

    /** Decodes two 7-bit bytes, low byte first, into one id. */
    fun decodeId(value: ByteArray?): Int? {
        if (value == null || value.size != 2) {
            return null
        }
        // Example: bytes [0x69, 0x0F] give (0x0F shl 7) or 0x69 = 0x7E9. The top bit of each byte
        // is dropped.
        return ((value[1].toInt() and 0x7F) shl 7) or (value[0].toInt() and 0x7F)
    }

    /**
     * Null or wrong-length input is never a known id.
     */
    fun isKnownId(value: ByteArray?): Boolean = decodeId(value)?.let { id -> id in knownIds } ?: false
}
