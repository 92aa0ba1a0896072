/*
 * Lets a plain string-producing block be called as a suspend function.
 */
package com.talvitia.desktop.ui

import kotlinx.coroutines.CoroutineScope

internal class SuspendStringAction(private val block: () -> String) {
    suspend fun run(scope: CoroutineScope): String = block()
}
