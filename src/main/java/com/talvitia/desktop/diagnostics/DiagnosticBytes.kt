/*
 * Provides byte helpers for hex display, unsigned reads and decoding supported-PID bitmasks.
 */
package com.talvitia.desktop.diagnostics

fun ByteArray.toHexString(): String = joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }

fun ByteArray.unsignedByteAt(offset: Int): Int = this[offset].toInt() and 0xFF

/**
 * Reads big-endian: bytes 01 F4 give 500.
 */
fun ByteArray.unsignedWordAt(offset: Int): Int = unsignedByteAt(offset) * 256 + unsignedByteAt(offset + 1)

/** Decodes a Mode 01 supported-PID bitmask; the most significant bit stands for startPid + 1. */
fun decodeSupportedPids(startPid: Int, data: ByteArray): Set<Int> {
    if (data.size != 4) return emptySet()
    // For example, startPid 0x20 with bytes 80 00 00 01 sets bits 0 and 31, giving {0x21, 0x40}.
    return (0..31).filter { bit -> data.unsignedByteAt(bit / 8) and (0x80 ushr bit % 8) != 0 }.mapTo(linkedSetOf()) { startPid + it + 1 }
}
