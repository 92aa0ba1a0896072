package com.talvitia.desktop.cache2

/**
 * KWP2000 measuring-group requests and replies carried over TP2.0. A reply reads `61 gg`, then
 * three-byte fields `[formula, a, b]`; formula 0x5F is a length byte plus ASCII, and 0x3F is ASCII
 * to the end of the reply.
 */
object ResponseParser {
    /**
     * One field of a group reply. data holds the bytes after the formula byte: a and b, the length
     * byte and its text for 0x5F, or the text for 0x3F. A field cut short by the end of the reply is
     * a placeholder.
     */
    data class RawField(
        val formula: Int,
        val first: Int,
        val second: Int,
        val data: List<Int>,
        val isPlaceholder: Boolean,
    )

    sealed interface ParseResult {
        data class Fields(val fields: List<RawField>) : ParseResult

        /** `7F xx 11`: the ECU does not serve the service at all. */
        data object Unsupported : ParseResult

        /** `7F 21 31`: the ECU has no such group. */
        data object Absent : ParseResult

        /** No reply, or one that is neither this group's reply nor a known refusal. */
        data object Garbled : ParseResult
    }

    /** Start the diagnostic session (`10 89`) before reading groups. */
    fun initRequest(): List<Int> = listOf(0x10, 0x89)

    /** Read measuring group g (`21 gg`). */
    fun groupRequest(g: Int): List<Int> = listOf(0x21, g)

    fun parseResponse(bytes: List<Int>?, group: Int): ParseResult {
        if (bytes == null || bytes.size < 2) return ParseResult.Garbled
        if (bytes[0] == 0x7F) return when {
            bytes[1] == 0x21 && bytes.getOrNull(2) == 0x31 -> ParseResult.Absent
            bytes.getOrNull(2) == 0x11 -> ParseResult.Unsupported
            else -> ParseResult.Garbled
        }
        if (bytes[0] != 0x61 || bytes[1] != group) return ParseResult.Garbled
        val fields = mutableListOf<RawField>()
        var i = 2
        while (i < bytes.size) {
            val end = when (bytes[i]) {
                0x5F -> i + 2 + bytes.getOrElse(i + 1) { 0 }
                0x3F -> bytes.size
                else -> i + 3
            }
            val data = bytes.subList(i + 1, minOf(end, bytes.size))
            fields += RawField(bytes[i], data.getOrElse(0) { 0 }, data.getOrElse(1) { 0 }, data, end > bytes.size)
            i = end
        }
        return ParseResult.Fields(fields)
    }
}
