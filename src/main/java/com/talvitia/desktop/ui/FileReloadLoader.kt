/*
 * Reloads a log document and rejects it if the file changed while it was being read, then stores
 * the file's size and modification time in the viewport state.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.LogLibrary
import com.talvitia.desktop.log.readLogFile
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files

internal class FileReloadLoader(
    private val library: LogLibrary,
    private val name: String,
    private val state: ViewportState
) : suspend (CoroutineScope) -> LogDocument {
    override suspend fun invoke(scope: CoroutineScope): LogDocument {
        val path = library.copyablePath(name, true)
        // Size and modification millis are sampled on both sides of the read, and a difference in
        // either one means the file was written during it.
        val before = Files.size(path) to Files.getLastModifiedTime(path).toMillis()
        val document = readLogFile(path)
        val after = Files.size(path) to Files.getLastModifiedTime(path).toMillis()
        // On a mismatch, require throws IllegalArgumentException, so no document is returned and
        // pendingRange is not updated.
        require(before == after) {
            localize(
                "Файл изменился во время загрузки. Повторите открытие.",
                "The file changed while loading. Open it again."
            )
        }
        state.pendingRange = before
        return document
    }
}
