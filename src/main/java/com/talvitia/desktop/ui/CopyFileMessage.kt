package com.talvitia.desktop.ui

import com.talvitia.desktop.log.FileOpener
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.SavedLog

internal class CopyFileMessage(
    private val library: LogLibrary,
    private val log: SavedLog,
) : (() -> String) {
    override fun invoke(): String {
        // Puts the stored CSV on the clipboard; a log still recording is refused.
        FileOpener.copyToClipboard(library.copyablePath(log.id, requireNotRecording = true))
        return "File copied. Paste it into your messenger or email to share."
    }
}
