/*
 * Collects the adapter's status flow and hands each snapshot to a new LaunchCollectHandler for
 * this controller.
 */
package com.talvitia.desktop.session

import kotlinx.coroutines.CoroutineScope

internal class LaunchCollectJob(private val controller: DiagnosticController) {
    internal suspend fun launchCollect(scope: CoroutineScope) {
        // collect suspends until the flow completes or the calling coroutine is cancelled.
        controller.adapter.statusFlow.collect(LaunchCollectHandler(controller))
    }
}
