package com.talvitia.desktop.session

/**
 * Forwards both strings, in order, to controller.bridgeOutput as a function value.
 */
internal class BridgeOutputRef(private val controller: DiagnosticController) : (String, String) -> Unit {
    override fun invoke(p1: String, p2: String) { controller.bridgeOutput(p1, p2) }
}
