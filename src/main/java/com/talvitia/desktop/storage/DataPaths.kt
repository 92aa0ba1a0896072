/*
 * Fixes the data root once per process and derives fixed subpaths from it. The root comes from the
 * txsd.data.dir property, otherwise local AppData on Windows, otherwise ~/.local/share.
 * prepareDataFolders must run before the folders are used, because it runs the migration, creates
 * the subfolders and checks that the root is writable.
 */
package com.talvitia.desktop.storage

import com.sun.jna.Platform
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.nio.file.Files
import java.nio.file.Path

/** All persistent data root (overridable by -Dtxsd.data.dir). On Windows it lives in the local AppData folder under TXSD. */
object DataPaths {
    /**
     * Lazy, so the property and platform are read on first access and later changes are ignored.
     */
    val rootDir: Path by lazy { resolveRootDir() }

    val settingsFile: Path get() = rootDir.resolve("settings.properties")

    val logsDir: Path get() = rootDir.resolve("logs")

    val csvLogsDir: Path get() = rootDir.resolve("csv_logs")

    val dtcReportsDir: Path get() = rootDir.resolve("dtc_reports")

    val cacheDir: Path get() = rootDir.resolve("cache")

    val accountDir: Path get() = rootDir.resolve("account")

    val powerFile: Path get() = rootDir.resolve("power").resolve("power.json")

    val dtcCarFile: Path get() = rootDir.resolve("dtc").resolve("dtc_car.json")

    val homeDataDir: Path get() = Path.of(System.getProperty("user.home"), "TXSD")

    fun prepareDataFolders(): String? {
        val explicitDataDir = System.getProperty("txsd.data.dir")
        // Legacy import is allowed only when no non-blank data dir is set; otherwise the migrator
        // only creates and marks the root.
        val importLegacy = explicitDataDir == null || explicitDataDir.isBlank()
        val imported = DataMigrator.migrateIfNeeded(
            dataRoot = rootDir,
            legacyRoot = homeDataDir,
            allowLegacyImport = importLegacy,
        )
        listOf(
            logsDir,
            csvLogsDir,
            dtcReportsDir,
            cacheDir,
        ).forEach { Files.createDirectories(it) }
        // Creating and deleting a temp file throws early if the root is not writable.
        Files.delete(Files.createTempFile(rootDir, ".write-check-", ".tmp"))
        return if (imported) {
            "Existing data in ${rootDir} has been preserved. Your earlier TXSD files are still in ${homeDataDir} and have not been merged."
        } else {
            null
        }
    }

    private fun resolveRootDir(): Path {
        System.getProperty("txsd.data.dir")?.takeIf { it.isNotBlank() }?.let { return Path.of(it) }
        if (!Platform.isWindows()) {
            return Path.of(System.getProperty("user.home"), ".local", "share", "TXSD")
        }
        // Known-folder lookup failures are swallowed, falling back to LOCALAPPDATA and then to
        // home/AppData/Local.
        val base = runCatching { Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
            ?: Path.of(System.getProperty("user.home"), "AppData", "Local").toString()
        return Path.of(base, "TXSD")
    }
}
