package com.talvitia.desktop.log

/** A log file staged under stagedName in the library root before it is deleted. */
data class PendingLogDeletion(val id: String, val relativePath: String, val stagedName: String)

/** A simulation log being moved from source to destination (both relative to the root). */
data class PendingLogMove(val id: String, val source: String, val destination: String)

/** A folder deletion with its staged files; committed once the catalog no longer lists them. */
data class PendingFolderDeletion(
    val folderId: String,
    val files: List<PendingLogDeletion>,
    val committed: Boolean = false,
)
