package com.talvitia.desktop.update

/**
 * One release as described by the update information.
 */
data class ReleaseManifest(
    val version: String,
    val published: String,
    val fileName: String,
    val url: String,
    val size: Long,
    val sha256: String,
    val notesRu: String
)
