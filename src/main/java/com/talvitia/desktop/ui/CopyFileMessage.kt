package com.talvitia.desktop.ui

import com.talvitia.desktop.log.FileOpener
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.SavedLog

private class CopyFileMessage(
    private val library: LogLibrary,
    private val log: SavedLog,
) : (() -> String) {
    override fun invoke(): String {
        // Puts the CSV export (useCsv = true), not the stored log path, on the clipboard.
        FileOpener.copyToClipboard(library.exportPath(log.id, useCsv = true))
        return "File copied. Paste it into your messenger or email to share."
    }
}
