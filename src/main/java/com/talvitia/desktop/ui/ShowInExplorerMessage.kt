/*
 * Reveals the log's stored file in the file manager and returns a confirmation line.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.FileOpener
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.SavedLog

internal class ShowInExplorerMessage(
    private val library: LogLibrary,
    private val log: SavedLog,
) : (() -> String) {
    override fun invoke(): String {
        // Called without requireNotRecording, so that argument keeps copyablePath's default.
        FileOpener.revealInFileManager(library.copyablePath(log.id))
        return "Log selected in Explorer."
    }
}
