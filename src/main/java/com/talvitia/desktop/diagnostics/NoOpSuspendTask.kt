package com.talvitia.desktop.diagnostics

/** Suspend task that does nothing. */
private class NoOpSuspendTask() {
    /**
     * Completes at once without suspending, so awaiting it costs nothing.
     */
    suspend operator fun invoke() {}
}
