/*
 * Holds a fixed list of nine protocol specs: four CAN entries, then K-line and J1850.
 */
package com.talvitia.desktop.diagnostics

object ProtocolSpecCatalog {
    /**
     * Ids repeat, so an id alone picks no single entry: all four CAN rows use 6, both KWP2000 rows
     * use 4. Each 29-bit row adds 0x100 to both flag words.
     */
    val specs: List<ProtocolSpec> = listOf(
        ProtocolSpec(6, "ISO15765 CAN 11-bit 500k", 500_000, 0, 0x40, true),
        ProtocolSpec(6, "ISO15765 CAN 11-bit 250k", 250_000, 0, 0x40, true),
        ProtocolSpec(6, "ISO15765 CAN 29-bit 500k", 500_000, 0x100, 0x140, true, is29bit = true),
        ProtocolSpec(6, "ISO15765 CAN 29-bit 250k", 250_000, 0x100, 0x140, true, is29bit = true),
        ProtocolSpec(4, "ISO14230 KWP2000 (5-baud init)", 10_400, 0, 0, false, serialInit = InitMode.FiveBaud),
        ProtocolSpec(4, "ISO14230 KWP2000 (fast init)", 10_400, 0, 0, false, serialInit = InitMode.Fast),
        ProtocolSpec(3, "ISO9141-2 K-line", 10_400, 0, 0, false, serialInit = InitMode.FiveBaud),
        ProtocolSpec(1, "J1850 VPW", 10_400, 0, 0, false),
        ProtocolSpec(2, "J1850 PWM", 41_600, 0, 0, false),
    )
}
