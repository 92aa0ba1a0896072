/*
 * Keeps application settings in a StateFlow and persists them as a Java properties file. The
 * constructor loads and sanitizes the file once and falls back to defaults when there is no path,
 * no file or a read failure. Each change goes through update, which sanitizes the transformed
 * value, writes it to disk and only then publishes it. A failed write is reported as a localized
 * message through error. Writes go to a temp file that is then moved over the target.
 */
package com.talvitia.desktop.settings

import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.ParameterCatalog
import com.talvitia.desktop.storage.DataPaths
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.util.Properties
import kotlin.io.path.inputStream
import kotlin.io.path.outputStream
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class SettingsStore(
    private val path: Path? = DataPaths.settingsFile,
) {
    /**
     * The file is read during construction, on the thread that creates the store.
     */
    private val mutableSettings = MutableStateFlow(loadSettings())
    val settings: StateFlow<AppSettings> = mutableSettings.asStateFlow()

    private val mutableError = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = mutableError.asStateFlow()

    /**
     * Synchronized so that concurrent read-transform-save sequences cannot interleave and drop one
     * caller's change.
     */
    @Synchronized
    fun update(transform: (AppSettings) -> AppSettings): Boolean {
        val updated = SettingsSanitizer.sanitize(transform(mutableSettings.value))
        // An unchanged result counts as success without touching the disk, and it leaves any
        // earlier error message in place.
        if (updated == mutableSettings.value) return true
        return try {
            // Saving before publishing means observers never see a value that failed to reach
            // disk.
            saveSettings(updated)
            mutableSettings.value = updated
            mutableError.value = null
            true
        } catch (error: Exception) {
            mutableError.value = localize(
                "Не удалось сохранить настройки: ${error.message ?: "проверьте доступ к папке TXSD"}",
                "Could not save the settings: ${error.message ?: "check access to the TXSD folder"}",
            )
            // The in-memory settings keep their previous value, so the next update starts again
            // from that value.
            false
        }
    }

    fun setLiveSelection(selected: Set<String>) {
        // When rememberPids is off, the transform returns the settings as they are, so the
        // selection is not stored.
        update { settings ->
            if (settings.rememberPids) settings.copy(selectedPids = ParameterCatalog.topTokens(selected)) else settings
        }
    }

    private fun loadSettings(): AppSettings {
        val file = path ?: return AppSettings()
        if (!Files.exists(file)) return AppSettings()
        return try {
            val properties = Properties()
            file.inputStream().use(properties::load)
            // Most flags go through readBoolean and default to true, but diagnostics.detailed and
            // csvHotkeyTipSeen default to false. An unparsable graph.gap or diagnostics.runs
            // becomes 2.0 or 10. A live.selection of "a|b||a" becomes {a, b}.
            SettingsSanitizer.sanitize(AppSettings(
                preferredAdapterId = properties.getProperty("adapter.id")?.takeIf(String::isNotBlank),
                preferredAdapterName = properties.getProperty("adapter.name")?.takeIf(String::isNotBlank),
                enhancedDiscovery = properties.readBoolean("connection.enhanced"),
                rememberPids = properties.readBoolean("live.remember"),
                selectedPids = properties.getProperty("live.selection")?.split('|')?.filter(String::isNotBlank)?.toSet(),
                rememberSorting = properties.readBoolean("library.remember"),
                librarySort = properties.getProperty("library.sort", "NEWEST"),
                folderSort = properties.getProperty("library.folderSort", "NAME_ASC"),
                rememberGraph = properties.readBoolean("graph.remember"),
                graph = GraphPreferences(
                    gapSeconds = properties.getProperty("graph.gap")?.toDoubleOrNull() ?: 2.0,
                    interaction = properties.getProperty("graph.interaction", "CURSOR"),
                    showLabels = properties.readBoolean("graph.labels"),
                    valuesVisible = properties.readBoolean("graph.values"),
                ),
                diagnosticRuns = properties.getProperty("diagnostics.runs")?.toIntOrNull() ?: 10,
                detailedDiagnostics = properties.getProperty("diagnostics.detailed")?.toBooleanStrictOrNull() ?: false,
                autoCheckUpdates = properties.readBoolean("updates.auto"),
                lastSeenVersion = properties.getProperty("app.lastSeenVersion")?.takeIf { it.isNotBlank() },
                language = properties.getProperty("app.language")?.takeIf { it.isNotBlank() },
                csvHotkeyTipSeen = properties.getProperty("live.csvHotkeyTipSeen")?.toBooleanStrictOrNull() ?: false,
            ))
        } catch (_: Throwable) {
            // Any failure discards the whole file and returns defaults, including keys that were
            // valid.
            AppSettings()
        }
    }

    private fun saveSettings(settings: AppSettings) {
        // Resolving to an absolute path gives a bare file name a parent directory for
        // createDirectories and the temp file.
        val target = path?.toAbsolutePath() ?: return
        Files.createDirectories(target.parent)
        val properties = Properties().apply {
            setProperty("schema", "1")
            // Null values are left out of the file, so they read back as null.
            settings.preferredAdapterId?.let { setProperty("adapter.id", it) }
            settings.preferredAdapterName?.let { setProperty("adapter.name", it) }
            setProperty("connection.enhanced", settings.enhancedDiscovery.toString())
            setProperty("live.remember", settings.rememberPids.toString())
            // Sorting keeps the stored order stable: {b, a} is written as "a|b".
            settings.selectedPids?.let { setProperty("live.selection", it.sorted().joinToString("|")) }
            setProperty("library.remember", settings.rememberSorting.toString())
            setProperty("library.sort", settings.librarySort)
            setProperty("library.folderSort", settings.folderSort)
            setProperty("graph.remember", settings.rememberGraph.toString())
            setProperty("graph.gap", settings.graph.gapSeconds.toString())
            setProperty("graph.interaction", settings.graph.interaction)
            setProperty("graph.labels", settings.graph.showLabels.toString())
            setProperty("graph.values", settings.graph.valuesVisible.toString())
            setProperty("diagnostics.runs", settings.diagnosticRuns.toString())
            setProperty("diagnostics.detailed", settings.detailedDiagnostics.toString())
            setProperty("updates.auto", settings.autoCheckUpdates.toString())
            settings.lastSeenVersion?.let { setProperty("app.lastSeenVersion", it) }
            settings.language?.let { setProperty("app.language", it) }
            setProperty("live.csvHotkeyTipSeen", settings.csvHotkeyTipSeen.toString())
        }
        // The temp file is created beside the target, so the move stays within one directory.
        val temp = Files.createTempFile(target.parent, "settings-", ".tmp")
        try {
            temp.outputStream().use { properties.store(it, "TXSD Desktop preferences") }
            try {
                Files.move(temp, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temp file is gone, so this only removes leftovers from a
            // failed write or move. The exception still reaches update.
            Files.deleteIfExists(temp)
        }
    }

    companion object {
        /**
         * A store built this way has no path, so it never reads or writes a file.
         */
        fun create(): SettingsStore = SettingsStore(null)

        /** Missing or malformed flags default to true. */
        private fun Properties.readBoolean(key: String) = getProperty(key)?.toBooleanStrictOrNull() ?: true
    }
}
