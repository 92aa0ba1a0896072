package com.talvitia.desktop.diagnostics

/** Whether and how to wake the ECU before communicating. */
enum class InitMode {
    /** No wake-up sequence. */
    None,
    /** ISO 9141 five-baud init. */
    FiveBaud,
    /** ISO 14230 fast init. */
    Fast,
}
