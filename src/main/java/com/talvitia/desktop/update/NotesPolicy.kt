package com.talvitia.desktop.update

/**
 * Pure decision function for what to do with release notes.
 */
internal object NotesPolicy {
    /**
     * Resolves whether to prompt about new notes.
     *
     * Rules (evaluated in order):
     *  1. Non-version [version] → None.
     *  2. [current] equals [version] → None.
     *  3. [current] is null or a non-version value → Remember.
     *  4. [version] <= [current] → Remember.
     *  5. Null or blank [notes] → Remember.
     *  6. Otherwise → Show(notes).
     */
    fun resolve(version: String, current: String?, notes: String?): NotesPrompt = when {
        !VersionComparator.isVersion(version) -> NotesPrompt.None
        // A relaunch of the same version neither prompts nor rewrites the stored version.
        current == version -> NotesPrompt.None
        // On first run or with an unparseable stored value, the version is recorded without
        // showing notes.
        current == null || !VersionComparator.isVersion(current) -> NotesPrompt.Remember
        // A downgrade, or a version ranked equal, is remembered silently.
        VersionComparator.compare(version, current) <= 0 -> NotesPrompt.Remember
        notes.isNullOrBlank() -> NotesPrompt.Remember
        else -> NotesPrompt.Show(notes)
    }
}
