package com.talvitia.desktop.session

import com.talvitia.desktop.bridge.isTransient
import com.talvitia.desktop.diagnostics.DiagnosticSession
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

// Once two seconds have passed since the session's timestamp, sends a keepalive request every second;
// a transient failure for the current generation hands over to connection-loss handling and ends the loop.
internal class KeepaliveLoop(
    private val session: DiagnosticSession,
    private val controller: DiagnosticController,
    private val generation: Long,
) {
    suspend fun invokeWith(scope: CoroutineScope) {
        while (scope.isActive) {
            delay(1_000)
            // Skipped until firstSeen is at least two seconds old; each pass first waits one
            // second.
            if (System.currentTimeMillis() - session.firstSeen >= 2_000) {
                runCatching { session.readPid(0x01, 0x00, 600) }.onFailure { error ->
                    controller.log("K-Line keepalive: ${error.message}")
                    // Errors from a stale generation, or ones that are not transient, are only
                    // logged and polling continues.
                    if (controller.generation.get() == generation && isTransient(error)) {
                        controller.handleConnectionLoss(error, generation = generation)
                        return
                    }
                }
            }
        }
    }
}
