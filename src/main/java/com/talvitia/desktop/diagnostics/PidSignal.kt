package com.talvitia.desktop.diagnostics

/**
 * responseBytes is the minimum reply length. Shorter data is never treated as supported.
 */
data class PidSignal(
    val key: String,
    val pid: String,
    val nameRu: String,
    val nameEn: String,
    val unit: String,
    private val responseBytes: Int,
    val supportMask: Int = 0,
    val kind: ValueKind = ValueKind.NUMBER,
    val states: Map<Int, String> = emptyMap(),
    val intervalMs: Long = 0,
    private val valid: (List<Int>) -> Boolean = { true },
    private val availability: (List<Int>) -> Boolean = { true },
    private val decode: (List<Int>) -> Double?,
) {
    // Enough bytes, support bit set in the first byte (if a mask is given) and available.
    fun isSupported(data: List<Int>): Boolean = data.size >= responseBytes &&
        (supportMask == 0 || (data[0] and supportMask) != 0) &&
        availability(data)

    // Applies the formula to a valid response; non-finite results become null.
    fun decodeValue(bytes: ByteArray): Double? {
        // Bytes are widened to 0..255 so checks and formulas see unsigned values.
        val data = bytes.map { it.toInt() and 0xFF }
        // Unsupported or invalid data never reaches the formula, and NaN or infinite results also
        // become null.
        return if (isSupported(data) && valid(data)) decode(data)?.takeIf { it.isFinite() } else null
    }
}
