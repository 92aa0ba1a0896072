package com.talvitia.desktop.session

internal class DelayedStep(private val controller: DiagnosticController, private val generation: Long) {
    internal suspend fun runDelayed() {
        // Waits on the generation fixed at construction, not the controller's current one.
        controller.waitForGeneration(generation)
    }
}
