package com.talvitia.desktop.diagnostics

/** Outcome of probing a DID. */
enum class ProbeStatus {
    /**
     * Only CONFIRMED entries reach ProbeResult.confirmedFrames.
     */
    CONFIRMED,
    UNSUPPORTED,
    SILENT,
    BAD_LENGTH,
    UNSTABLE,
    REFUSED,
    IMPLAUSIBLE,
    SKIPPED,
}
