package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.DiagnosticSession
import java.util.concurrent.CancellationException

internal class AwaitTransport(private val controller: DiagnosticController, private val generation: Long, private val session: DiagnosticSession) {
    internal suspend fun awaitTransport() {
        controller.waitForGeneration(generation)
        val current = controller.activeSession
        // Uses identity, so an equal but different session still aborts; throwing
        // CancellationException signals cancellation rather than failure.
        if (current !== session || controller.connectionState.value != ConnectionState.Connected) throw CancellationException("Transport replaced")
    }
}
