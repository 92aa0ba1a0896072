package com.talvitia.desktop.cache2

/**
 * One CAN frame of a TP2.0 channel: its identifier and its data bytes.
 */
data class Tp20Frame(val frameId: Int, val data: List<Int>) {
    /**
     * Uppercase hex, with the id padded to 3 digits and each byte to 2, e.g. "7A0: 10 0F".
     */
    override fun toString(): String =
        "${frameId.toString(16).uppercase().padStart(3, '0')}: ${data.joinToString(" ") { it.toString(16).uppercase().padStart(2, '0') }}"
}
