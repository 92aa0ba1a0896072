/*
 * Runs action on the caller's coroutine; it never switches context or catches exceptions.
 */
package com.talvitia.desktop.ui

internal suspend fun runAction(action: () -> Unit) {
    action()
}
