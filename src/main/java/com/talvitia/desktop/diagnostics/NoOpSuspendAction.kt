package com.talvitia.desktop.diagnostics

/** Suspend action that does nothing. */
private class NoOpSuspendAction() {
    /**
     * Completes at once without suspending, so awaiting it costs nothing.
     */
    suspend operator fun invoke() {}
}
