/*
 * Opens the library, then returns the named file's size in bytes paired with its last-modified
 * time in epoch milliseconds, the same pair shape FileReloadLoader stores.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.LogLibrary
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files

internal class FileStatsLoader(
    private val library: LogLibrary,
    private val name: String
) : suspend (CoroutineScope) -> Pair<Long, Long> {
    override suspend fun invoke(scope: CoroutineScope): Pair<Long, Long> {
        library.open()
        val path = library.copyablePath(name)
        return Files.size(path) to Files.getLastModifiedTime(path).toMillis()
    }
}
