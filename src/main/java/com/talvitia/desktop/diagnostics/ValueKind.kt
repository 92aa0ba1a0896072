package com.talvitia.desktop.diagnostics

/** What kind of value a reading holds. */
enum class ValueKind {
    /**
     * Constant order fixes each ordinal, so reordering changes any ordinal-based comparison.
     */
    NUMBER,
    STATUS,
    REFERENCE,
}
