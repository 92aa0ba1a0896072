package com.talvitia.desktop.session

internal class LogRefAlt(private val controller: DiagnosticController) {
    /**
     * Identical to LogRef.logMessage; both forward the message to controller.log.
     */
    internal fun logMessageAlt(message: String) { controller.log(message) }
}
