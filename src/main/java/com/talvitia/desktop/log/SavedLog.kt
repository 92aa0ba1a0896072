package com.talvitia.desktop.log

/**
 * One recording in the My Logs catalog. relativePath is the file's place under the library root
 * ("Simulation/<name>" for simulation files); sizeBytes and missing are filled in when the state is
 * published.
 */
data class SavedLog(
    val id: String,
    val fileName: String,
    val recordedAt: Long,
    val vin: String,
    val calibrationIds: String,
    val appVersion: String,
    val simulation: Boolean,
    val parameterCount: Int,
    val durationSeconds: Double = 0.0,
    val folderId: String? = null,
    val status: RecordingStatus = RecordingStatus.COMPLETE,
    val relativePath: String = fileName,
    val sizeBytes: Long = 0L,
    val missing: Boolean = false,
)
