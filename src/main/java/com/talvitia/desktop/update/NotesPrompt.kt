package com.talvitia.desktop.update

/**
 * Decides whether to prompt about update notes and what text to render.
 */
internal sealed interface NotesPrompt {
    /** No prompt and nothing to remember. */
    data object None : NotesPrompt
    /** Remember the version without prompting. */
    data object Remember : NotesPrompt
    /** Show the notes prompt to the user. */
    data class Show(val notes: String) : NotesPrompt
}
