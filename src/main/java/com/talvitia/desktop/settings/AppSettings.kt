/*
 * Holds the user's preferences as an immutable data class. SettingsSanitizer.sanitize resets
 * invalid sort names, graph values, run counts and language codes.
 */
package com.talvitia.desktop.settings

/**
 * The default librarySort and folderSort values are the same values SettingsSanitizer falls back
 * to for unrecognized names.
 */
data class AppSettings(
    val preferredAdapterId: String? = null,
    val preferredAdapterName: String? = null,
    val enhancedDiscovery: Boolean = true,
    val rememberPids: Boolean = true,
    val selectedPids: Set<String>? = null,
    val rememberSorting: Boolean = true,
    val librarySort: String = "NEWEST",
    val folderSort: String = "NAME_ASC",
    val rememberGraph: Boolean = true,
    val graph: GraphPreferences = GraphPreferences(),
    val diagnosticRuns: Int = 10,
    val detailedDiagnostics: Boolean = false,
    val autoCheckUpdates: Boolean = true,
    val lastSeenVersion: String? = null,
    val language: String? = null,
    val csvHotkeyTipSeen: Boolean = false
)
