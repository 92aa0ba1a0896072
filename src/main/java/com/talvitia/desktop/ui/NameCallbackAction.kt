/*
 * Passes the log's id to the onName callback.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.SavedLog

internal class NameCallbackAction(private val onName: (String) -> Unit, private val log: SavedLog) : (() -> Unit) {
    override fun invoke() {
        onName(log.id)
    }
}
