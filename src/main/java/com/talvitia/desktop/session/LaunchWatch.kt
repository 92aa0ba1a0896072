/*
 * Suspending entry point whose only step is asking the controller to start recovery.
 */
package com.talvitia.desktop.session

import kotlinx.coroutines.CoroutineScope

internal class LaunchWatch(private val controller: DiagnosticController) {
    internal suspend fun launchWatch(scope: CoroutineScope) {
        controller.startRecovery()
    }
}
