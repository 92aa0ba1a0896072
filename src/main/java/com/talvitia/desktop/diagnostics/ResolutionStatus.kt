package com.talvitia.desktop.diagnostics

/** Lifecycle of a [ProfileResolution]. */
enum class ResolutionStatus {
    /**
     * Constants keep declaration order, so inserting one shifts every later ordinal.
     */
    NO_IDENTITY,

    NO_PROFILE,

    READY,

    DISCOVERING,

    COMPLETE,
}
