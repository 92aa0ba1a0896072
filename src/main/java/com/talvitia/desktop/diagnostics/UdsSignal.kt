/*
 * Describes where a signal sits inside a UDS data-identifier payload and how to scale it.
 * decodeValue calls extractRawValue to read the bits, applies two's-complement sign extension when
 * the signal is signed, then scales the result with mul, div and add.
 */
package com.talvitia.desktop.diagnostics

/** A UDS data-identifier signal and its decoding layout. */
data class UdsSignal(
    val did: Int,
    val variant: Int,
    val group: String,
    val dataBytes: Int,
    val bitOffset: Int,
    val bitLength: Int,
    val signed: Boolean,
    val mul: Double,
    val div: Double,
    val add: Double,
    val unit: String,
    val quantity: SensorQuantity,
    val engine: FuelType,
    val autoScale: Boolean,
    val csvCode: String,
    val nameEn: String,
    val nameRu: String,
    val nameEs: String,
    val fieldIndex: Int,
    val noValueRaw: Long?
) {
    /**
     * Variant 2 with fieldIndex 0 gives V2, and with fieldIndex 3 gives F3V2.
     */
    val identifier: String get() = if (fieldIndex == 0) "V$variant" else "F${fieldIndex}V$variant"

    fun extractRawValue(bytes: ByteArray): Long? {
        if (bytes.size != dataBytes) return null
        if (bitLength <= 0 || bitOffset + bitLength > bytes.size * 8) return null
        var raw = 0L
        // Bits are read most significant first, starting at byte 0; for example, offset 10 reads
        // byte 1 shifted right by 5.
        for (bit in bitOffset until bitOffset + bitLength) {
            raw = (raw shl 1) or
                (((bytes[bit / 8].toInt() and 0xFF) shr (7 - bit % 8)) and 1).toLong()
        }
        return raw
    }

    /** Returns null for unsupported layouts or non-finite results. */
    fun decodeValue(bytes: ByteArray): Double? {
        var raw = extractRawValue(bytes) ?: return null
        // For example, an 8-bit raw value of 0xFF has its top bit set, so it becomes 255 - 256 =
        // -1.
        if (signed && bitLength < 64 && (raw shr (bitLength - 1)) and 1L == 1L) {
            raw -= 1L shl bitLength
        }
        val value = raw.toDouble() * mul / div + add
        // NaN and infinities fail this check, so a div of zero yields null.
        return value.takeIf { kotlin.math.abs(it) <= Double.MAX_VALUE }
    }
}
