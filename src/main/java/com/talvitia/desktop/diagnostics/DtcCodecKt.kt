package com.talvitia.desktop.diagnostics

// Each code takes two bytes; all-zero pairs are skipped.
fun decodeDtcs(bytes: ByteArray): List<String> =
    bytes.asSequence()
        .map { it.toInt() and 0xFF }
        .chunked(2)
        .filter { it.size == 2 && !(it[0] == 0 && it[1] == 0) }
        .map { encodeDtc(it[0], it[1]) }
        .toList()

fun encodeDtc(firstByte: Int, secondByte: Int): String {
    // The top two bits select the system letter.
    val letter = when (firstByte shr 6) {
        0 -> 'P'
        1 -> 'C'
        2 -> 'B'
        else -> 'U'
    }
    return buildString {
        append(letter)
        // Bits 4-5 of the first byte, so always 0-3. For example, bytes 0x03, 0x01 give "P0301".
        append((firstByte shr 4) and 0x3)
        // hexDigit masks to the low nibble, so this uses only bits 0-3.
        append(firstByte.hexDigit())
        append(((secondByte shr 4) and 0xF).hexDigit())
        append((secondByte and 0xF).hexDigit())
    }
}

private fun Int.hexDigit(): Char = "0123456789ABCDEF"[this and 0xF]
