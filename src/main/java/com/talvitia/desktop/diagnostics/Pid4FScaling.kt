/*
 * Holds four maxima, each one unsigned byte, and uses them to turn raw PID readings into scaled
 * values. fromBytes builds an instance from the first four bytes of a reply, and scaleValue then
 * picks a formula by PID number and submode. A maximum of zero switches off every formula that
 * depends on it.
 */
package com.talvitia.desktop.diagnostics

data class Pid4FScaling(
    val lambdaMax: Int,
    val o2VoltageMax: Int,
    val o2CurrentMaxMa: Int,
    val mapMaxTenKpa: Int,
) {
    /**
     * True when all four maxima are zero, in which case no branch of scaleValue can apply and it
     * always returns null.
     */
    val isZero: Boolean get() = lambdaMax == 0 && o2VoltageMax == 0 && o2CurrentMaxMa == 0 && mapMaxTenKpa == 0

    // Scales a raw reading of the given PID (optionally "PID.SUBMODE") with these maxima; null when not applicable.
    fun scaleValue(pid: String, bytes: ByteArray): Double? {
        // Masking keeps each byte in 0..255, so 0xFF reads as 255 rather than -1.
        val data = bytes.map { it.toInt() and 0xFF }
        val canonical = pid.substringBefore('.').uppercase()
        val submode = pid.substringAfter('.', "").uppercase()
        // The part before the dot is parsed as hex, so "0B" gives 11; a non-hex prefix returns
        // null.
        val number = canonical.toIntOrNull(16) ?: return null

        if (number == 0x0B && submode.isEmpty() && mapMaxTenKpa > 0 && data.isNotEmpty()) {
            // Example: with mapMaxTenKpa 25 and byte 128, the result is 128 * 250 / 255 ≈ 125.5.
            return data[0] * (mapMaxTenKpa * 10.0) / 255.0
        }

        if (number in 0x24..0x2B && data.size >= 4) {
            return when {
                submode.isEmpty() && o2VoltageMax > 0 -> readWord(data, 2) * o2VoltageMax / 65535.0
                submode == "LAMBDA" && lambdaMax > 0 -> readWord(data, 0) * lambdaMax / 65535.0
                else -> null
            }
        }

        if (number in 0x34..0x3B && data.size >= 4) {
            return when {
                submode.isEmpty() && lambdaMax > 0 -> readWord(data, 0) * lambdaMax / 65535.0
                // The word is offset by 32768, so 0x8000 gives 0, and 0 gives minus the full
                // maximum.
                submode == "CURRENT" && o2CurrentMaxMa > 0 -> ((readWord(data, 2) - 32768) * o2CurrentMaxMa) / 32768.0
                else -> null
            }
        }

        if (number == 0x44 && submode.isEmpty() && lambdaMax > 0 && data.size >= 2) {
            return readWord(data, 0) * lambdaMax / 65535.0
        }

        return null
    }

    // Big-endian 16-bit value starting at offset.
    private fun readWord(data: List<Int>, offset: Int): Int = data[offset] * 256 + data[offset + 1]

    companion object {
        /**
         * Fewer than four bytes gives null; any bytes past the fourth are ignored.
         */
        fun fromBytes(bytes: ByteArray): Pid4FScaling? = if (bytes.size < 4) {
            null
        } else {
            Pid4FScaling(
                bytes[0].toInt() and 0xFF,
                bytes[1].toInt() and 0xFF,
                bytes[2].toInt() and 0xFF,
                bytes[3].toInt() and 0xFF,
            )
        }
    }
}
