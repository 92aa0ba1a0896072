/*
 * Returns a copy of AppSettings with invalid values replaced. Unknown sort or interaction names
 * get defaults, the graph gap must be finite and positive, run counts are clamped, and
 * unrecognized language codes are cleared.
 */
package com.talvitia.desktop.settings

import com.talvitia.desktop.locale.Language

object SettingsSanitizer {
    fun sanitize(settings: AppSettings): AppSettings = normalize(settings)

    private fun normalize(settings: AppSettings): AppSettings {
        val librarySort = settings.librarySort.takeIf { it in setOf("NEWEST", "OLDEST", "NAME_ASC", "NAME_DESC") }
            ?: "NEWEST"
        val folderSort = settings.folderSort
            .takeIf { it in setOf("NAME_ASC", "NAME_DESC", "NEWEST", "OLDEST", "MOST_LOGS", "FEWEST_LOGS") }
            ?: "NAME_ASC"
        // NaN, infinities, zero and negative values all fall back to 2.0 seconds.
        val gapSeconds = settings.graph.gapSeconds
            .takeIf { it.isFinite() && it > 0.0 }
            ?: 2.0
        val interaction = settings.graph.interaction
            .takeIf { it in setOf("CURSOR", "PAN", "SELECT") }
            ?: "CURSOR"
        val graph = settings.graph.copy(gapSeconds = gapSeconds, interaction = interaction)
        // Clamping turns 0 into 1 and 250 into 100.
        val diagnosticRuns = settings.diagnosticRuns.coerceIn(1, 100)
        // An unrecognized code becomes null rather than a default language.
        val language = settings.language
            ?.takeIf { Language.fromCode(it) != null }
        return settings.copy(
            librarySort = librarySort,
            folderSort = folderSort,
            graph = graph,
            diagnosticRuns = diagnosticRuns,
            language = language
        )
    }
}
