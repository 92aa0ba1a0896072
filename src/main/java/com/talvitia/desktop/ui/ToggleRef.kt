/*
 * Fixes one card target, so each call passes it along with the selected target to the top-level
 * toggle.
 */
package com.talvitia.desktop.ui

internal class ToggleRef(private val action: (CardTarget) -> Unit, private val target: CardTarget) : (CardTarget) -> Unit {
    fun toggle(selected: CardTarget) {
        toggle(action, target, selected)
    }

    override fun invoke(selected: CardTarget) {
        toggle(selected)
    }
}
