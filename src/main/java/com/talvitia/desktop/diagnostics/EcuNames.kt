package com.talvitia.desktop.diagnostics

/** ECU ids as they are written for the user: hex, such as "7E8" or "0x18DAF110". */
object EcuNames {
    /** The ECU's CAN id, or null when [name] is not an 11- or 29-bit hex id. */
    fun normalize(name: String): Int? =
        name.trim().removePrefix("0x").removePrefix("0X").toIntOrNull(16)?.takeIf { it in 0..0x1FFFFFFF }
}
