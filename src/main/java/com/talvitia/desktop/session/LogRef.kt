package com.talvitia.desktop.session

internal class LogRef(private val controller: DiagnosticController) {
    /**
     * Thin wrapper; message is passed to controller.log as given.
     */
    internal fun logMessage(message: String) { controller.log(message) }
}
