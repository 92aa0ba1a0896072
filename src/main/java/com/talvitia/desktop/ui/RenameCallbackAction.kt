/*
 * Sends the log's id to the optional onBuild callback.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.SavedLog

internal class RenameCallbackAction(private val callbacks: Callbacks?, private val log: SavedLog) :
    (() -> Unit) {
    override fun invoke() {
        // If callbacks or onBuild is null, nothing happens.
        callbacks?.onBuild?.invoke(log.id)
    }
}
