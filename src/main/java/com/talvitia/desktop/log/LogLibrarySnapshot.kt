/*
 * Saved logs and folders in one value; defaults mean empty, not ready.
 */
package com.talvitia.desktop.log

data class LogLibrarySnapshot(
    val logs: List<SavedLog> = emptyList(),
    val folders: List<LogFolder> = emptyList(),
    val ready: Boolean = false,
    val simulationCreatedAt: Long = 0L
)
