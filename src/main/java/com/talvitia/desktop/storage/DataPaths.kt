package com.talvitia.desktop.storage

import com.sun.jna.Platform
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.nio.file.Files
import java.nio.file.Path

/** All persistent data root (overridable by -Dtxsd.data.dir). On Windows it lives in the local AppData folder under TXSD. */
object DataPaths {
    /**
     * Lazy, so txsd.data.dir is read once; changing the property later does not move the root.
     */
    private val rootDir: Path by lazy { resolveRootDir() }

    fun getRootDir(): Path = rootDir

    fun getSettingsFile(): Path = getRootDir().resolve("settings.properties")

    fun getLogsDir(): Path = getRootDir().resolve("logs")

    fun getCsvLogsDir(): Path = getRootDir().resolve("csv_logs")

    fun getDtcReportsDir(): Path = getRootDir().resolve("dtc_reports")

    fun getCacheDir(): Path = getRootDir().resolve("cache")

    fun getAccountDir(): Path = getRootDir().resolve("account")

    fun getPowerFile(): Path = getRootDir().resolve("power").resolve("power.json")

    fun getDtcCarFile(): Path = getRootDir().resolve("dtc").resolve("dtc_car.json")

    fun getHomeDataDir(): Path = Path.of(System.getProperty("user.home"), "TXSD")

    fun prepareDataFolders(): String? {
        val explicitDataDir = System.getProperty("txsd.data.dir")
        // The home folder is only imported when no explicit data dir is set.
        val importLegacy = explicitDataDir == null || explicitDataDir.isBlank()
        val imported = DataMigrator.migrateIfNeeded(
            dataRoot = getRootDir(),
            legacyRoot = getHomeDataDir(),
            allowLegacyImport = importLegacy,
        )
        listOf(
            getLogsDir(),
            getCsvLogsDir(),
            getDtcReportsDir(),
            getCacheDir(),
        ).forEach { Files.createDirectories(it) }
        // Creating and deleting a temp file makes an unwritable root fail here at startup, not on
        // the first real write.
        Files.delete(Files.createTempFile(getRootDir(), ".write-check-", ".tmp"))
        // Null unless legacy data was found but the root already had content.
        return if (imported) {
            "Existing data in ${getRootDir()} has been preserved. Your earlier TXSD files are still in ${getHomeDataDir()} and have not been merged."
        } else {
            null
        }
    }

    private fun resolveRootDir(): Path {
        System.getProperty("txsd.data.dir")?.takeIf { it.isNotBlank() }?.let { return Path.of(it) }
        if (!Platform.isWindows()) {
            return Path.of(System.getProperty("user.home"), ".local", "share", "TXSD")
        }
        // Order is the known-folder lookup, then LOCALAPPDATA, then user.home/AppData/Local. A
        // failing lookup only moves on to the next source.
        val base = runCatching { Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData) }
            .getOrNull()
            ?.takeIf { it.isNotBlank() }
            ?: System.getenv("LOCALAPPDATA")?.takeIf { it.isNotBlank() }
            ?: Path.of(System.getProperty("user.home"), "AppData", "Local").toString()
        return Path.of(base, "TXSD")
    }
}
