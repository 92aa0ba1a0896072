/*
 * Moves the dialog's log into the chosen folder and returns a status line naming it.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.LogFolder
import com.talvitia.desktop.log.LogLibrary

internal class MoveLogMessage(
    private val library: LogLibrary,
    private val action: LibraryDialog,
    private val folder: LogFolder,
) : (() -> String) {
    override fun invoke(): String {
        // If moveLog throws, no message is returned and the exception propagates to the caller.
        library.moveLog(action.id, folder.id)
        return "Log moved to ${folder.name}."
    }
}
