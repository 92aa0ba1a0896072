/*
 * Validates a CAN transmit/receive ID pair with optional paired extension bytes, and derives its
 * addressing flags.
 */
package com.talvitia.desktop.diagnostics

data class DiagnosticAddress(
    val txId: Int,
    val rxId: Int,
    val is29bit: Boolean = false,
    val txExtension: Int? = null,
    val rxExtension: Int? = null
) {
    init {
        val maximum = if (is29bit) 0x1FFFFFFF else 0x7FF
        require(txId in 0..maximum && rxId in 0..maximum)
        require((txExtension == null) == (rxExtension == null))
        require(txExtension == null || txExtension in 0..0xFF)
        require(rxExtension == null || rxExtension in 0..0xFF)
    }

    val hasExtension: Boolean get() = txExtension != null
    /**
     * These flags always include 0x40, and a 29-bit address with extensions gives 0x40 or 0x100 or
     * 0x80 = 0x1C0.
     */
    val addressingFlags: Int
        get() = 0x40 or
            (if (is29bit) 0x100 else 0) or
            (if (hasExtension) 0x80 else 0)
}
