package com.talvitia.desktop.diagnostics

/** Decodes one big-endian value from a response payload. */
data class EnhancedField(
    val id: String,
    val name: String,
    val unit: String,
    val offset: Int,
    val width: Int,
    val signed: Boolean = false,
    val scale: Double = 1.0,
    val addend: Double = 0.0,
    val unavailableIf: Set<Long> = emptySet(),
    val states: Map<Int, String> = emptyMap(),
    val transform: ((Double) -> Double)? = null,
    val formula: String? = null,
    val quantity: SensorQuantity? = null,
    val engine: FuelType = FuelType.ANY,
    /** English label. When null, [displayName] falls back to [name] via [ParameterTranslator]. */
    val nameEn: String? = null,
) {
    /** English override when present, else the translated [name]. */
    val displayName: String
        get() = nameEn ?: ParameterTranslator.translate(name)

    /**
     * Any non-empty state table makes the field a status value, whatever its scale.
     */
    val valueType: ValueKind get() = if (states.isEmpty()) ValueKind.NUMBER else ValueKind.STATUS

    fun decode(bytes: ByteArray): Double? {
        // Widths above 4 bytes are rejected so the raw value fits in a Long with room for sign
        // handling. A short payload yields null.
        if (width !in 1..4 || offset < 0 || bytes.size < offset + width) return null
        var raw = 0L
        // Big-endian: bytes 0x01 0x2C give raw 300.
        repeat(width) { raw = (raw shl 8) or (bytes[offset + it].toLong() and 0xFF) }
        // Sentinels are matched against the raw unsigned value, before sign extension or scaling.
        if (raw in unavailableIf) return null
        // Two's-complement sign extension when the top bit of the field is set
        val value = if (!signed || raw and (1L shl (width * 8 - 1)) == 0L) raw
        else raw - (1L shl (width * 8))
        if (states.isNotEmpty() && value.toInt() !in states) return null
        // A transform replaces scale and add entirely. NaN or infinite results become null.
        return (transform?.invoke(value.toDouble()) ?: value * scale + addend)
            .takeIf { it.isFinite() }
    }
}
