package com.talvitia.desktop.update

import java.nio.file.Path
import java.time.Instant

/**
 * Sealed state of the update check/download flow.
 */
sealed interface UpdateState {
    /** No check running and nothing to show. */
    data object Idle : UpdateState

    /** A check is in flight. */
    data object Checking : UpdateState

    /** No newer build was found; [checkedAt] is when the check ran. */
    data class UpToDate(val checkedAt: Instant) : UpdateState

    /** A newer build is available but not yet downloaded. */
    data class Available(val release: ReleaseManifest) : UpdateState

    /** The artifact is downloading; [done] is the number of bytes written so far. */
    data class Downloading(val release: ReleaseManifest, val done: Long) : UpdateState

    /** Downloaded to [file] and ready to install. */
    data class Ready(val release: ReleaseManifest, val file: Path) : UpdateState

    /** A check or download failed with [message]. */
    data class Failed(val message: String, val release: ReleaseManifest?) : UpdateState
}
