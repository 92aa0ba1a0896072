/*
 * Forwards each key and line pair to the controller's bridgeOutput.
 */
package com.talvitia.desktop.session

internal class BridgeOutputRef(private val controller: DiagnosticController) : (String, String) -> Unit {
    override fun invoke(key: String, line: String) { controller.bridgeOutput(key, line) }
}
