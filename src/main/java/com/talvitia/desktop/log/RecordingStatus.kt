package com.talvitia.desktop.log

/**
 * A RECORDING row found when the catalog is loaded becomes INTERRUPTED.
 */
enum class RecordingStatus { RECORDING, COMPLETE, INTERRUPTED }
