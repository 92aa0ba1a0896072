package com.talvitia.desktop.update

import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties

/**
 * The local store for "what's new" notes.
 *
 * Stores notes + version in a `java.util.Properties` file under [directory].
 * [readNotes] and [clear] swallow I/O exceptions; [save] lets them propagate.
 *
 * @property directory The directory holding the notes file.
 */
class WhatsNewStore(private val directory: Path) {
    private val propsFile: Path get() = directory.resolve("whats-new.properties")

    /**
     * Saves [notes] for [version] to the local store.
     *
     * @param version The version these notes are for.
     * @param notes The release notes text (may be empty).
     */
    fun save(version: String, notes: String) {
        // Succeeds when the directory already exists.
        Files.createDirectories(directory)
        val props = Properties().apply {
            setProperty("version", version)
            setProperty("notes", notes)
        }
        // newOutputStream creates or truncates the file, so only the latest version's notes are
        // kept. Properties escaping lets multi-line notes round-trip.
        Files.newOutputStream(propsFile).use { props.store(it, null) }
    }

    /**
     * Reads the stored notes for [version] if present and matching.
     *
     * Returns notes only if the stored version matches [version] and the notes are not blank.
     *
     * @param version The version to retrieve notes for.
     * @return The notes text, or null if missing, blank, unreadable or for another version.
     */
    fun readNotes(version: String): String? = runCatching {
        // A missing file throws NoSuchFileException, which runCatching maps to null.
        val props = Properties().apply { Files.newInputStream(propsFile).use { load(it) } }
        val stored = props.getProperty("notes")
        // Notes saved for another version are never returned, so stale notes are not shown after a
        // later upgrade.
        if (stored != null && props.getProperty("version") == version && stored.isNotBlank()) stored else null
    }.getOrNull()

    /**
     * Deletes the stored notes. Best-effort: failures are ignored.
     */
    fun clear() {
        runCatching { Files.deleteIfExists(propsFile) }
    }
}
