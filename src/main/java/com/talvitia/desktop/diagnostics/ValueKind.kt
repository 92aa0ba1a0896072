package com.talvitia.desktop.diagnostics

/** What kind of value a reading holds. */
internal enum class ValueKind {
    /**
     * Constant order fixes each ordinal, so reordering changes any ordinal-based comparison.
     */
    NUMBER,
    STATUS,
    REFERENCE,
}
