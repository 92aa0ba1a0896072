/*
 * Keeps a durable catalog of CSV recordings and user folders in a properties file under the
 * library root, and publishes an enriched in-memory copy through a StateFlow. Each public method
 * is synchronized and calls open() first; most mutators end in commit(), which rewrites the
 * catalog before replacing the logs and folders fields and publishing. open() takes an exclusive
 * file lock, loads the catalog (or scans the root when there is none), replays any deletion or
 * move intent saved in the catalog, moves simulation recordings into the Simulation directory, and
 * rewrites the catalog. Multi-step file changes write their intent to the catalog before touching
 * files, so the next open() can finish or undo an interrupted change.
 */
package com.talvitia.desktop.log

import com.talvitia.desktop.log.LogFiles.countColumns
import com.talvitia.desktop.log.LogFiles.readLastValue
import com.talvitia.desktop.log.LogFiles.readRequiredProperty
import com.talvitia.desktop.power.ReportFiles
import com.talvitia.desktop.storage.DataPaths
import java.io.BufferedReader
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.BasicFileAttributes
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Properties
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Durable catalog for the TXSD My Logs directory. */
class LogLibrary(
    directory: Path = DataPaths.csvLogsDir
) : AutoCloseable {
    /**
     * Absolute and normalized so the parent-equality checks in recordingPath and
     * pendingDeletionPath compare like with like.
     */
    val root: Path = directory.toAbsolutePath().normalize()
    /**
     * Rewritten whole by writeCatalog on every change, so it always holds one complete catalog.
     */
    private val catalogFile = root.resolve(".txsd-library.properties")
    /**
     * Holds the default LogLibrarySnapshot until publishState first runs; consumers only see the
     * read-only view below.
     */
    private val stateFlow = MutableStateFlow(LogLibrarySnapshot())
    val state: StateFlow<LogLibrarySnapshot> = stateFlow.asStateFlow()

    /**
     * Set only after open() fully succeeds, which makes later open() calls from every public
     * method cheap no-ops.
     */
    private var opened = false
    /**
     * Once set, open() throws, so a closed instance cannot be reused.
     */
    private var closed = false
    /**
     * Set when a rollback or cleanup fails; open() checks it before the opened shortcut, so every
     * public method then throws until a new instance replays the catalog.
     */
    private var recoveryRequired = false
    /**
     * The last catalog contents: commit replaces it only after the catalog write succeeds, and
     * recovery paths edit it directly.
     */
    private var logs = emptyList<SavedLog>()
    private var folders = emptyList<LogFolder>()
    /**
     * The channel and lock live from a successful open() until close(); the lock file is separate
     * from the catalog, which is replaced on each write.
     */
    private var channel: FileChannel? = null
    private var lock: FileLock? = null

    /**
     * Idempotent while open. tryLock returns null when another process holds the lock, and
     * OverlappingFileLockException means this JVM already holds it, so both cases report the same
     * "another window" error.
     */
    @Synchronized fun open() {
        check(!recoveryRequired) { "Restart TXSD to finish recovering the log library." }
        check(!closed) { "The log library is closed." }
        if (opened) return
        Files.createDirectories(root)
        val candidate = FileChannel.open(
            root.resolve(".txsd-library.lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE
        )
        val acquiredLock = try {
            candidate.tryLock()
        } catch (_: OverlappingFileLockException) {
            null
        } catch (error: Exception) {
            candidate.close()
            throw error
        }
        if (acquiredLock == null) {
            candidate.close()
            throw IllegalStateException(
                "My Logs is open in another TXSD window. Close that window and retry."
            )
        }
        // Steps run in this order: loadCatalog replays intents, the Simulation directory must
        // exist before migration moves files into it, the empty "Симуляция" directory is removed
        // only after migration emptied it, and writeCatalog without intents clears any intent keys
        // that were replayed.
        try {
            loadCatalog()
            ensureSimulationDirectory()
            migrateLegacySimulationRecordings()
            removeEmptySimulationDirectory()
            writeCatalog(logs, folders)
            publishState()
            // The lock and the opened flag are stored only after every step succeeded, so a failed
            // open() leaves the instance unopened and retryable.
            channel = candidate
            lock = acquiredLock
            opened = true
        } catch (error: Exception) {
            // Cleanup errors are attached as suppressed so the original failure is the one
            // rethrown.
            runCatching { acquiredLock.release() }.exceptionOrNull()?.let(error::addSuppressed)
            runCatching { candidate.close() }.exceptionOrNull()?.let(error::addSuppressed)
            throw error
        }
    }

    /**
     * Without a catalog file, the recordings found in the root become the log list and folders
     * stay empty; the caller then persists them.
     */
    private fun loadCatalog() {
        if (!Files.exists(catalogFile)) {
            logs = scanLibraryFiles()
            return
        }
        val properties = Properties()
        Files.newInputStream(catalogFile).use(properties::load)
        val schema = properties.getProperty("schema")
        // Schemas 1 to 3 are read with the same keys; any other value, including a missing schema
        // key, aborts open().
        require(schema == "1" || schema == "2" || schema == "3") {
            "The log catalog is unreadable. Your CSV files have not been changed."
        }
        // Ids are comma-separated and empty entries are dropped, so "" gives no ids and "a,,b"
        // gives a and b.
        val logIds = properties.getProperty("logs", "")
            .split(',').filter(String::isNotEmpty)
        val folderIds = properties.getProperty("folders", "")
            .split(',').filter(String::isNotEmpty)
        // Folders are built before logs so a log's folderId can be checked against them below.
        folders = folderIds.map { id ->
            LogFolder(
                id,
                readRequiredProperty(properties, "folder.$id.name"),
                readRequiredProperty(properties, "folder.$id.createdAt").toLong()
            )
        }
        logs = logIds.map { id ->
            val prefix = "log.$id."
            val relative = readRequiredProperty(properties, prefix + "fileName")
            // When filePath is absent, the bare fileName is used, which recordingPath places
            // directly under root.
            val storedPath = properties.getProperty(prefix + "filePath", relative)
            val resolved = recordingPath(storedPath)
            // The resolved file name must equal fileName; for example filePath "Simulation/a.csv"
            // with fileName "a.csv" passes, but with fileName "b.csv" it fails.
            require(resolved.fileName.toString() == relative) {
                "Recording filename does not match its path."
            }
            // String?.toBoolean() is false for a missing key. Non-simulation logs must have a path
            // without a directory part.
            val simulation = properties.getProperty(prefix + "simulation").toBoolean()
            require(simulation || !storedPath.contains('/')) {
                "Vehicle recordings cannot use simulation storage."
            }
            val status = RecordingStatus.valueOf(
                readRequiredProperty(properties, prefix + "status")
            )
            // A log still marked RECORDING was not finished before the catalog was last written,
            // so its duration comes from readLastValue on the file, and its status becomes
            // INTERRUPTED below.
            val duration = if (status == RecordingStatus.RECORDING) {
                readLastValue(resolved)
            } else {
                readRequiredProperty(properties, prefix + "durationSeconds").toDouble()
            }
            SavedLog(
                id = id,
                fileName = relative,
                recordedAt = readRequiredProperty(properties, prefix + "recordedAt").toLong(),
                vin = properties.getProperty(prefix + "vin", ""),
                calibrationIds = properties.getProperty(prefix + "calibrationIds", ""),
                appVersion = properties.getProperty(prefix + "appVersion", ""),
                simulation = simulation,
                parameterCount = readRequiredProperty(
                    properties, prefix + "parameterCount"
                ).toInt(),
                durationSeconds = duration,
                folderId = properties.getProperty(prefix + "folderId")
                    ?.takeIf { candidate -> folders.any { it.id == candidate } },
                status = if (status == RecordingStatus.RECORDING) {
                    RecordingStatus.INTERRUPTED
                } else {
                    status
                },
                relativePath = storedPath
            )
        }
        // Pending intents are replayed only after logs and folders are loaded, because each
        // recovery looks entries up in them.
        properties.getProperty("delete.id")?.let { deletedId ->
            recoverPendingDeletion(
                PendingLogDeletion(
                    deletedId,
                    readRequiredProperty(properties, "delete.fileName"),
                    readRequiredProperty(properties, "delete.stagedName")
                )
            )
        }
        // The committed flag decides whether the folder deletion is rolled forward (delete staged
        // files) or rolled back (move them back).
        properties.getProperty("folderDelete.id")?.let { deletedFolderId ->
            val staged = readRequiredProperty(properties, "folderDelete.files")
                .split(',').filter(String::isNotEmpty)
                .map { id ->
                    PendingLogDeletion(
                        id,
                        readRequiredProperty(properties, "folderDelete.$id.path"),
                        readRequiredProperty(properties, "folderDelete.$id.staged")
                    )
                }
            recoverFolderDeletion(
                PendingFolderDeletion(
                    deletedFolderId,
                    staged,
                    readRequiredProperty(properties, "folderDelete.committed").toBooleanStrict()
                )
            )
        }
        // An interrupted simulation move is completed from whichever side of the move still has
        // the file.
        properties.getProperty("move.id")?.let { movedId ->
            migrateSimulationRecording(
                PendingLogMove(
                    movedId,
                    readRequiredProperty(properties, "move.source"),
                    readRequiredProperty(properties, "move.destination")
                )
            )
        }
    }

    /**
     * The release is inside try so the channel is closed and the fields are cleared even if
     * releasing throws.
     */
    @Synchronized override fun close() {
        if (closed) return
        closed = true
        try {
            lock?.release()
        } finally {
            channel?.close()
            lock = null
            channel = null
            opened = false
        }
    }

    /** Registers a newly written recording after checking its header against the given metadata. */
    @Synchronized fun registerRecording(
        path: Path, id: String, recordedAt: Long,
        vin: String, calibrationIds: String, appVersion: String,
        simulation: Boolean, parameterCount: Int
    ) {
        // Calling open() also enforces the closed and recoveryRequired checks.
        open()
        // Simulation recordings must live in Simulation/ and vehicle recordings directly in root;
        // the path equality check rejects a file anywhere else, such as one in another directory
        // with the same name.
        val relative =
            if (simulation) "Simulation/${path.fileName}" else path.fileName.toString()
        require(path.toAbsolutePath().normalize() == recordingPath(relative)) {
            "Recording is outside the TXSD library."
        }
        // NOFOLLOW_LINKS makes a symbolic link fail this check even if its target is a regular
        // file.
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            "The recording file is unavailable."
        }
        val fileName = path.fileName.toString()
        // Both the id and the file name must be unused, and names are compared case-insensitively,
        // so "Log.csv" clashes with "log.csv".
        require(logs.none { it.id == id || it.fileName.equals(fileName, true) }) {
            "Recording is already registered."
        }
        // Reads only the first two lines; a missing line becomes "", which fails the header checks
        // below.
        val (firstLine, header) = Files.newBufferedReader(path).use { reader ->
            (reader.readLine() ?: "") to (reader.readLine() ?: "")
        }
        // Three header forms are accepted, tried in order: a ReportFiles header, a
        // TxsdHeaderParser standard header, and a "# TXSD Desktop;" line.
        val txsdHeader = ReportFiles.parseHeader(firstLine)
        if (txsdHeader != null) {
            require(
                ReportFiles.isReportFileName(fileName) &&
                    ReportFiles.isSimFileName(fileName) == simulation
            ) { "Recording source does not match its storage." }
            // Report files must have exactly this column line and two parameters; a blank vin is
            // compared as "unknown".
            require(header == "timestamp,RPM,SPD,Slope (deg)" && parameterCount == 2) {
                "Recording columns do not match."
            }
            require(
                txsdHeader.version == appVersion &&
                    txsdHeader.vin == vin.ifBlank { "unknown" }
            ) { "Recording metadata does not match." }
        } else if (TxsdHeaderParser.isStandardHeader(firstLine)) {
            // The header's fields must equal those parsed from a header built from the given vin
            // and calibrationIds, and the file name must end with the first eight characters of
            // the id; for example an id starting "1a2b3c4d" needs a name ending "_1a2b3c4d.csv".
            val parsed = TxsdHeaderParser.parseHeaderFields(firstLine)
            val expected = TxsdHeaderParser.parseHeaderFields(
                TxsdHeaderParser.buildHeader(vin, calibrationIds)
            )
            require(parsed == expected && fileName.endsWith("_${id.take(8)}.csv")) {
                "Recording metadata does not match."
            }
            require(TxsdHeaderParser.isSimulation(firstLine) == simulation) {
                "Recording source does not match its storage."
            }
            // The column line must be timestamp_s followed by exactly parameterCount columns that
            // the parser recognises; for parameterCount 3 that is four columns.
            val columns = parseCsvLine(header)
            require(
                columns != null &&
                    columns.size == parameterCount + 1 &&
                    columns.first() == "timestamp_s" &&
                    columns.drop(1).all {
                        TxsdHeaderParser.parseLabelledParameter(it) != null ||
                            TxsdHeaderParser.parseParameterName(it) != null
                    }
            ) { "Recording columns do not match." }
        } else {
            // The fallback splits on ';' and needs an exact "LOG_ID=<id>" field plus a SOURCE
            // field matching the storage.
            val fields = firstLine.split(';')
            require(firstLine.startsWith("# TXSD Desktop;") && "LOG_ID=$id" in fields) {
                "Recording metadata does not match."
            }
            require("SOURCE=${if (simulation) "SIMULATION" else "VEHICLE"}" in fields) {
                "Recording source does not match its storage."
            }
        }
        // New entries start as RECORDING, which blocks rename, copy with requireNotRecording,
        // delete and folder deletion until finishRecording runs.
        commit(
            logs + SavedLog(
                id = id,
                fileName = fileName,
                recordedAt = recordedAt,
                vin = vin,
                calibrationIds = calibrationIds,
                appVersion = appVersion,
                simulation = simulation,
                parameterCount = parameterCount,
                status = RecordingStatus.RECORDING,
                relativePath = relative
            ),
            folders
        )
    }

    /** Stores the final duration of a recording and marks it complete or interrupted. */
    @Synchronized fun finishRecording(id: String, duration: Double, interrupted: Boolean) {
        open()
        requireLog(id)
        // Non-finite durations become 0 and negatives are clamped; for example NaN and -3.5 both
        // store 0.0, while 12.0 stays 12.0.
        val safeDuration = if (duration.isFinite()) duration.coerceAtLeast(0.0) else 0.0
        commit(
            logs.map {
                if (it.id == id) {
                    it.copy(
                        durationSeconds = safeDuration,
                        status = if (interrupted) RecordingStatus.INTERRUPTED else RecordingStatus.COMPLETE
                    )
                } else {
                    it
                }
            },
            folders
        )
    }

    /**
     * Republishing re-reads sizes, missing flags and live durations from disk without changing the
     * catalog.
     */
    @Synchronized fun refresh() {
        open()
        publishState()
    }

    @Synchronized fun createFolder(name: String): LogFolder {
        open()
        val trimmed = validFolderName(name)
        // Names are unique case-insensitively, so "Trips" is refused when "trips" exists.
        require(folders.none { it.name.equals(trimmed, true) }) { "A folder with this name already exists." }
        val folder = LogFolder(UUID.randomUUID().toString(), trimmed, System.currentTimeMillis())
        commit(logs, folders + folder)
        return folder
    }

    @Synchronized fun getOrCreateFolder(name: String): LogFolder {
        open()
        val trimmed = validFolderName(name)
        // The lock is reentrant, so the nested createFolder call runs while this lock is held; it
        // validates the name again.
        return folders.firstOrNull { it.name.equals(trimmed, true) } ?: createFolder(trimmed)
    }

    /**
     * Without deleteLogs, the folder is removed and its logs are unfiled in one commit. With
     * deleteLogs, files are staged, the catalog commit is written, and only then are the staged
     * files deleted.
     */
    @Synchronized fun deleteFolder(id: String, deleteLogs: Boolean) {
        open()
        require(folders.any { it.id == id }) { "Folder no longer exists." }
        val targets = logs.filter { it.folderId == id }
        val nextFolders = folders.filterNot { it.id == id }
        if (!deleteLogs) {
            commit(logs.map { if (it.folderId == id) it.copy(folderId = null) else it }, nextFolders)
            return
        }
        require(targets.none { it.status == RecordingStatus.RECORDING }) {
            "Stop recording before deleting this folder and its logs."
        }
        // Only files that exist are staged; a log whose file is already gone just drops from the
        // catalog. A non-regular path aborts before anything is written.
        val staged = targets.mapNotNull { log ->
            val path = recordingPath(log.relativePath)
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return@mapNotNull null
            require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
                "A recording path is not a regular CSV file."
            }
            PendingLogDeletion(
                id = log.id,
                relativePath = log.relativePath,
                stagedName = ".txsd-delete-${UUID.randomUUID()}.pending"
            )
        }
        val intent = PendingFolderDeletion(
            folderId = id,
            files = staged
        )
        // The intent is saved with unchanged logs and folders, so a crash while moving leaves an
        // uncommitted intent that the next open() rolls back.
        writeCatalog(logs, folders, folderDeletion = intent)
        val nextLogs = logs.filterNot { it.folderId == id }
        try {
            // Each file is renamed to its staged name in root; the following write, which removes
            // the folder and its logs and marks the intent committed, is the point after which the
            // deletion counts as done.
            for (deletion in staged) {
                Files.move(recordingPath(deletion.relativePath), pendingDeletionPath(deletion.stagedName))
            }
            writeCatalog(nextLogs, nextFolders, folderDeletion = intent.copy(committed = true))
        } catch (error: Exception) {
            // A failure before that point moves staged files back and clears the intent; if that
            // fails too, the instance refuses further work and the saved intent is replayed by the
            // next open().
            runCatching {
                recoverFolderDeletion(intent)
                writeCatalog(logs, folders)
            }.onFailure {
                recoveryRequired = true
                error.addSuppressed(it)
            }
            throw error
        }
        // In-memory state changes only after the committed catalog is written.
        logs = nextLogs
        folders = nextFolders
        try {
            // Deletes the staged files and clears the intent; if this fails, the committed intent
            // stays in the catalog so the next open() finishes the cleanup.
            recoverFolderDeletion(intent.copy(committed = true))
            writeCatalog(logs, folders)
        } catch (error: Exception) {
            recoveryRequired = true
            publishState()
            throw IllegalStateException(
                "The folder was deleted. Restart TXSD to finish cleaning up its CSV files.",
                error
            )
        }
        publishState()
    }

    /**
     * Both branches validate every staged entry before changing any file, so a bad entry aborts
     * without deleting or moving anything. Ids and staged names must be unique, so no two entries
     * share a file.
     */
    private fun recoverFolderDeletion(deletion: PendingFolderDeletion) {
        val ids = deletion.files.map { it.id }
        val stagedNames = deletion.files.map { it.stagedName }
        require(
            ids.distinct().size == ids.size &&
                stagedNames.distinct().size == stagedNames.size
        ) { "Invalid folder deletion." }
        if (deletion.committed) {
            // A committed deletion is valid only if the folder and all of its logs are already
            // gone from the catalog.
            require(
                folders.none { it.id == deletion.folderId } &&
                    logs.none { it.folderId == deletion.folderId || it.id in ids }
            ) { "Invalid committed folder deletion." }
            deletion.files.forEach { pending ->
                val staged = pendingDeletionPath(pending.stagedName)
                require(
                    !Files.exists(staged, LinkOption.NOFOLLOW_LINKS) ||
                        Files.isRegularFile(staged, LinkOption.NOFOLLOW_LINKS)
                ) { "Invalid staged recording." }
            }
            deletion.files.forEach { pending ->
                Files.deleteIfExists(pendingDeletionPath(pending.stagedName))
            }
        } else {
            // An uncommitted deletion requires the folder and each staged log to still be in the
            // catalog with unchanged paths.
            require(folders.any { it.id == deletion.folderId }) { "Invalid folder deletion." }
            deletion.files.forEach { pending ->
                val log = requireLog(pending.id)
                require(
                    log.folderId == deletion.folderId &&
                        log.relativePath == pending.relativePath &&
                        log.status != RecordingStatus.RECORDING
                ) { "Invalid staged folder recording." }
                val originalPath = recordingPath(pending.relativePath)
                val stagedPath = pendingDeletionPath(pending.stagedName)
                // Exactly one of the original and staged files must exist; both present or both
                // missing means the state cannot be rebuilt without overwriting or losing a file.
                require(
                    Files.exists(originalPath, LinkOption.NOFOLLOW_LINKS) !=
                        Files.exists(stagedPath, LinkOption.NOFOLLOW_LINKS)
                ) { "Could not restore an interrupted folder deletion. No files were overwritten." }
                val source = if (Files.exists(stagedPath, LinkOption.NOFOLLOW_LINKS)) stagedPath else originalPath
                require(Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) { "Invalid staged recording." }
            }
            deletion.files.forEach { pending ->
                val stagedPath = pendingDeletionPath(pending.stagedName)
                if (Files.exists(stagedPath, LinkOption.NOFOLLOW_LINKS)) {
                    // Files.move without REPLACE_EXISTING fails instead of overwriting a file at
                    // the original path.
                    Files.move(stagedPath, recordingPath(pending.relativePath))
                }
            }
        }
    }

    @Synchronized fun renameFolder(id: String, name: String) {
        open()
        require(folders.any { it.id == id }) { "Folder no longer exists." }
        val trimmed = validFolderName(name)
        // The duplicate check skips this folder, so changing only case, such as "trips" to
        // "Trips", is allowed.
        require(folders.none { it.id != id && it.name.equals(trimmed, true) }) { "A folder with this name already exists." }
        commit(logs, folders.map { if (it.id == id) it.copy(name = trimmed) else it })
    }

    @Synchronized fun moveLog(id: String, folderId: String?) {
        open()
        requireLog(id)
        // A null folderId unfiles the log; any other value must name an existing folder.
        require(folderId == null || folders.any { it.id == folderId }) { "Folder no longer exists." }
        commit(logs.map { if (it.id == id) it.copy(folderId = folderId) else it }, folders)
    }

    @Synchronized fun renameLog(id: String, name: String) {
        open()
        val log = requireLog(id)
        require(log.status != RecordingStatus.RECORDING) { "Stop recording before renaming the log." }
        // Only an exact ".csv" or ".CSV" suffix is removed, so "a.CSV" becomes "a" but "a.Csv"
        // stays and is saved as "a.Csv.csv".
        val base = name.trim().removeSuffix(".csv").removeSuffix(".CSV")
        require(
            base.isNotBlank() && base.length <= 120 &&
                !base.endsWith('.') && !base.endsWith(' ')
        ) { "Use a name of 1–120 characters without a trailing dot." }
        require(
            base.none { character ->
                character.code < 32 || character in "<>:\"/\\|?*"
            }
        ) { "The name contains unsupported characters." }
        // Device names are refused case-insensitively, with or without an extension; for example
        // "con" and "COM1.backup" both fail.
        require(!Regex("(?i)(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])(?:\\..*)?").matches(base)) {
            "This name is reserved by Windows."
        }
        val nextName = "$base.csv"
        require(logs.none { it.id != id && it.fileName.equals(nextName, true) }) { "A log with this name already exists." }
        // The file keeps its directory: simulation logs stay in Simulation/ and vehicle logs stay
        // in root.
        val source = copyablePath(id)
        val nextRelative = (if (log.simulation) "Simulation/" else "") + nextName
        val target = recordingPath(nextRelative)
        if (source == target) return
        // An existing target is allowed only if it is the source file itself, as happens for a
        // case-only rename such as "Trip.csv" to "trip.csv" on a case-insensitive file system.
        require(!Files.exists(target, LinkOption.NOFOLLOW_LINKS) || Files.isSameFile(source, target)) {
            "A file with this name already exists."
        }
        // The file is moved before the commit, and a failed commit moves it back; an error from
        // that move-back is attached as suppressed.
        Files.move(source, target)
        try {
            commit(
                logs.map {
                    if (it.id == id) it.copy(fileName = nextName, relativePath = nextRelative) else it
                },
                folders
            )
        } catch (error: Exception) {
            runCatching { Files.move(target, source) }.onFailure(error::addSuppressed)
            throw error
        }
    }

    /**
     * Resolves the stored path and requires a regular file, so callers never get a missing or
     * linked path; requireNotRecording also refuses logs still being written.
     */
    @Synchronized fun copyablePath(id: String, requireNotRecording: Boolean = false): Path {
        open()
        val log = requireLog(id)
        if (requireNotRecording) {
            require(log.status != RecordingStatus.RECORDING) {
                "Stop recording before copying the log."
            }
        }
        val path = recordingPath(log.relativePath)
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) { "The file is missing. Check the TXSD logs folder in Explorer." }
        return path
    }

    @Synchronized fun deleteLog(id: String) {
        open()
        val log = requireLog(id)
        require(log.status != RecordingStatus.RECORDING) { "Stop recording before deleting the log." }
        val path = recordingPath(log.relativePath)
        val nextLogs = logs.filterNot { it.id == id }
        // A file that is already gone needs no staging, so the row is simply removed.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            commit(nextLogs, folders)
            return
        }
        require(Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
            "The recording path is not a regular CSV file."
        }
        val intent = PendingLogDeletion(
            id = id,
            relativePath = log.relativePath,
            stagedName = ".txsd-delete-${UUID.randomUUID()}.pending"
        )
        val staged = pendingDeletionPath(intent.stagedName)
        // The intent is saved before the file is touched, so after a crash recoverPendingDeletion
        // either restores the staged file or drops the row.
        writeCatalog(logs, folders, pendingDeletion = intent)
        try {
            Files.move(path, staged)
            Files.delete(staged)
        } catch (error: Exception) {
            // Rollback restores the file only if it is still staged, then clears the intent; an
            // error here is attached to the original failure.
            runCatching {
                if (Files.exists(staged, LinkOption.NOFOLLOW_LINKS)) {
                    Files.move(staged, path)
                }
                writeCatalog(logs, folders, pendingDeletion = null)
            }.onFailure(error::addSuppressed)
            throw error
        }
        try {
            // If this write fails, the catalog still holds the row plus the intent; memory drops
            // the row now, and the next open() finds neither file and drops it too.
            commit(nextLogs, folders)
        } catch (error: Exception) {
            logs = nextLogs
            publishState()
            throw IllegalStateException(
                "The CSV was deleted, but the catalog could not be updated. Restart TXSD to finish cleanup.",
                error
            )
        }
    }

    private fun pendingDeletionPath(name: String): Path {
        // Only names shaped like the generated staged names, with 36 hex-or-dash characters in
        // place of the UUID, are accepted, and the path must resolve directly inside root.
        require(name.matches(Regex("""\.txsd-delete-[0-9a-fA-F-]{36}\.pending"""))) {
            "Invalid pending deletion path."
        }
        val path = root.resolve(name).normalize()
        require(path.parent == root) { "Invalid pending deletion path." }
        return path
    }

    /**
     * A staged file means the deletion did not finish, so it is moved back; if neither file exists
     * the deletion finished and the row is dropped; if only the original exists nothing had moved
     * yet.
     */
    private fun recoverPendingDeletion(deletion: PendingLogDeletion) {
        val saved = requireLog(deletion.id)
        require(
            saved.relativePath == deletion.relativePath &&
                saved.status != RecordingStatus.RECORDING
        ) { "Invalid pending deletion." }
        val original = recordingPath(deletion.relativePath)
        val staged = pendingDeletionPath(deletion.stagedName)
        when {
            Files.exists(staged, LinkOption.NOFOLLOW_LINKS) -> {
                require(
                    Files.isRegularFile(staged, LinkOption.NOFOLLOW_LINKS) &&
                        !Files.exists(original, LinkOption.NOFOLLOW_LINKS)
                ) { "Could not recover an interrupted deletion. Check the logs folder; no files were overwritten." }
                Files.move(staged, original)
            }
            !Files.exists(original, LinkOption.NOFOLLOW_LINKS) -> {
                // Neither the original nor the staged file remains, so the row is dropped.
                logs = logs.filterNot { it.id == deletion.id }
            }
        }
    }

    private fun migrateSimulationRecording(move: PendingLogMove) {
        val log = requireLog(move.id)
        // The destination must lie in one of the two simulation directories and differ from the
        // source, and the entry must be a simulation log still at the source path.
        require(
            log.simulation && log.relativePath == move.source &&
                move.source != move.destination &&
                (move.destination.startsWith("Simulation/") ||
                    move.destination.startsWith("Симуляция/"))
        ) { "Invalid simulation migration." }
        ensureSimulationDirectory()
        val source = recordingPath(move.source)
        val destination = recordingPath(move.destination)
        // If the source is gone, the move is taken as already done, which holds only if the
        // destination is a regular file; an existing destination is never overwritten.
        if (Files.exists(source, LinkOption.NOFOLLOW_LINKS)) {
            require(
                Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS) &&
                    !Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
            ) { "Could not move a simulation recording: destination already exists. No files were overwritten." }
            Files.move(source, destination)
        } else {
            require(Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)) {
                "Simulation recording is unavailable during migration."
            }
        }
        // For INTERRUPTED logs the duration is re-read from the moved file; other fields keep
        // their values.
        val nextLogs = logs.map {
            if (it.id != log.id) it else it.copy(
                fileName = destination.fileName.toString(),
                durationSeconds = if (it.status == RecordingStatus.INTERRUPTED) {
                    readLastValue(destination)
                } else {
                    it.durationSeconds
                },
                relativePath = move.destination
            )
        }
        // The catalog is written before the field is updated, and no intent is passed, so this
        // write also clears the move intent.
        writeCatalog(nextLogs, folders)
        logs = nextLogs
    }

    private fun requireLog(id: String): SavedLog =
        logs.firstOrNull { it.id == id } ?: error("Log no longer exists.")

    private fun validFolderName(name: String): String {
        val trimmed = name.trim()
        // "Simulation" is refused in any case after trimming, for example " simulation ".
        require(!trimmed.equals("Simulation", true)) {
            "This name is reserved for simulation recordings."
        }
        require(
            trimmed.isNotBlank() &&
                trimmed.length <= 80 &&
                trimmed.none { it.code < 32 }
        ) { "Use a folder name of 1–80 characters." }
        return trimmed
    }

    /**
     * Accepts "name.csv" or "<dir>/name.csv", where dir is Simulation or Симуляция; for example
     * "Logs/a.csv" and "a/b/c.csv" are both refused. The name must end in .csv and contain no
     * control or Windows-reserved characters.
     */
    private fun recordingPath(relative: String): Path {
        val parts = relative.split('/')
        require(parts.size in 1..2 && (parts.size == 1 || parts.first() in
            setOf("Simulation", "Симуляция"))) {
            "Invalid recording path."
        }
        val name = parts.last()
        require(
            name.isNotBlank() &&
                name.all { it.code >= 32 && it !in "<>:\"/\\|?*" } &&
                name.endsWith(".csv", ignoreCase = true)
        ) { "Invalid recording path." }
        val directory = if (parts.size == 2) root.resolve(parts.first()) else root
        // A linked storage directory is refused, and the parent check refuses any name that
        // normalizes out of the directory.
        require(!Files.isSymbolicLink(directory)) { "Recording storage must not be a symbolic link." }
        val path = directory.resolve(name).normalize()
        require(path.parent == directory) { "Invalid recording path." }
        return path
    }

    private fun ensureSimulationDirectory(): Path {
        val directory = root.resolve("Simulation")
        require(!Files.isSymbolicLink(directory)) {
            "Simulation storage must not be a symbolic link."
        }
        // createDirectories does nothing when the directory already exists.
        Files.createDirectories(directory)
        return directory
    }

    private fun removeEmptySimulationDirectory() {
        val obsolete = root.resolve("Симуляция")
        // Only a real directory with no entries is deleted, so files that could not be migrated
        // stay where they are.
        if (Files.isDirectory(obsolete, LinkOption.NOFOLLOW_LINKS) &&
            Files.list(obsolete).use { it.findAny().isEmpty }
        ) {
            Files.delete(obsolete)
        }
    }

    /**
     * Also creates the Simulation directory on demand before returning it.
     */
    @Synchronized fun recordingsDirectory(simulation: Boolean): Path {
        open()
        return if (simulation) ensureSimulationDirectory() else root
    }

    /**
     * The first write saves the loaded or scanned entries, including ids newly made by
     * scanLibraryFiles, before any move intent refers to them.
     */
    private fun migrateLegacySimulationRecordings() {
        writeCatalog(logs, folders)
        logs.filter { it.simulation && !it.relativePath.startsWith("Simulation/") }
            .forEach { log ->
                val source = recordingPath(log.relativePath)
                // Simulation logs whose file is missing are left at their stored path.
                if (!Files.isRegularFile(source, LinkOption.NOFOLLOW_LINKS)) return@forEach
                var relative = "Simulation/${log.fileName}"
                var sequence = 1
                // The name must be unused both on disk and, case-insensitively, by any other log;
                // dropLast(4) strips ".csv", so a taken "x.csv" becomes "x (1).csv", then "x
                // (2).csv".
                while (Files.exists(recordingPath(relative), LinkOption.NOFOLLOW_LINKS) ||
                    logs.any { it.id != log.id && it.fileName.equals(relative.substringAfterLast('/'), true) }
                ) {
                    relative = "Simulation/${log.fileName.dropLast(4)} ($sequence).csv"
                    sequence++
                }
                val move = PendingLogMove(log.id, log.relativePath, relative)
                // Each move writes its own intent before moving, so an interruption leaves at most
                // one pending move.
                writeCatalog(logs, folders, pendingMove = move)
                migrateSimulationRecording(move)
            }
    }

    /**
     * The catalog is written before memory changes, so a failed write leaves logs, folders and the
     * published state unchanged.
     */
    private fun commit(newLogs: List<SavedLog>, newFolders: List<LogFolder>) {
        writeCatalog(newLogs, newFolders)
        logs = newLogs
        folders = newFolders
        publishState()
    }

    private fun writeCatalog(
        logsToSave: List<SavedLog>,
        foldersToSave: List<LogFolder>,
        pendingDeletion: PendingLogDeletion? = null,
        pendingMove: PendingLogMove? = null,
        folderDeletion: PendingFolderDeletion? = null
    ) {
        // Every write builds the catalog from scratch; intent keys appear only when passed, so any
        // call without them clears earlier intents.
        val properties = Properties().apply {
            setProperty("schema", "3")
            setProperty("logs", logsToSave.joinToString(",") { it.id })
            setProperty("folders", foldersToSave.joinToString(",") { it.id })
            pendingDeletion?.let {
                setProperty("delete.id", it.id)
                setProperty("delete.fileName", it.relativePath)
                setProperty("delete.stagedName", it.stagedName)
            }
            pendingMove?.let {
                setProperty("move.id", it.id)
                setProperty("move.source", it.source)
                setProperty("move.destination", it.destination)
            }
            folderDeletion?.let {
                setProperty("folderDelete.id", it.folderId)
                setProperty("folderDelete.files", it.files.joinToString(",") { file -> file.id })
                setProperty("folderDelete.committed", it.committed.toString())
                it.files.forEach { file ->
                    setProperty("folderDelete.${file.id}.path", file.relativePath)
                    setProperty("folderDelete.${file.id}.staged", file.stagedName)
                }
            }
            foldersToSave.forEach { folder ->
                setProperty("folder.${folder.id}.name", folder.name)
                setProperty("folder.${folder.id}.createdAt", folder.createdAt.toString())
            }
            logsToSave.forEach { log ->
                val prefix = "log.${log.id}."
                setProperty(prefix + "fileName", log.fileName)
                setProperty(prefix + "filePath", log.relativePath)
                setProperty(prefix + "recordedAt", log.recordedAt.toString())
                setProperty(prefix + "vin", log.vin)
                setProperty(prefix + "calibrationIds", log.calibrationIds)
                setProperty(prefix + "appVersion", log.appVersion)
                setProperty(prefix + "simulation", log.simulation.toString())
                setProperty(prefix + "parameterCount", log.parameterCount.toString())
                setProperty(prefix + "durationSeconds", log.durationSeconds.toString())
                setProperty(prefix + "status", log.status.name)
                // folderId is omitted for unfiled logs, which the loader reads as null.
                log.folderId?.let { setProperty(prefix + "folderId", it) }
            }
        }
        // The temporary file is created in root so the rename stays on one file system.
        val temporary = Files.createTempFile(root, ".txsd-library-", ".tmp")
        try {
            Files.newOutputStream(temporary).use {
                properties.store(it, "TXSD My Logs catalog")
            }
            try {
                // Uses an atomic replace when the file system supports it, otherwise an ordinary
                // replace.
                Files.move(
                    temporary,
                    catalogFile,
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING
                )
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(temporary, catalogFile, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary file is gone and this does nothing; after a
            // failure it removes the partial file.
            Files.deleteIfExists(temporary)
        }
    }

    /**
     * Sizes and missing flags are derived at publish time and never stored; a log counts as
     * missing unless its path is a regular file, and an unreadable size shows as 0.
     */
    private fun publishState() {
        val presentedLogs = logs.map { log ->
            val path = recordingPath(log.relativePath)
            val regularFile = Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)
            val size = if (regularFile) {
                runCatching { Files.size(path) }.getOrDefault(0L)
            } else {
                0L
            }
            log.copy(
                durationSeconds = if (regularFile && log.status == RecordingStatus.RECORDING) {
                    readLastValue(path)
                } else {
                    log.durationSeconds
                },
                sizeBytes = size,
                missing = !regularFile
            )
        }
        // The Simulation directory's creation time is published, and 0 when its attributes cannot
        // be read.
        val simulationCreatedAt = runCatching {
            Files.readAttributes(
                root.resolve("Simulation"),
                BasicFileAttributes::class.java,
                LinkOption.NOFOLLOW_LINKS
            ).creationTime().toMillis()
        }.getOrDefault(0L)
        stateFlow.value = LogLibrarySnapshot(
            logs = presentedLogs,
            folders = folders,
            ready = true,
            simulationCreatedAt = simulationCreatedAt
        )
    }

    /**
     * Scans only the top level of root; any file that fails to parse is skipped.
     */
    private fun scanLibraryFiles(): List<SavedLog> =
        Files.list(root).use { stream ->
            stream
                .filter(::isRecordingFile)
                .map(::readSavedLog)
                .filter { it != null }
                .map { it!! }
                .toList()
        }

    private fun isRecordingFile(path: Path): Boolean {
        if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) return false
        val name = path.fileName.toString()
        // The name must be "txsd_", an optional "ИМИТАЦИЯ_", eight digits, "_", six digits, an
        // optional "_" with three digits, and ".csv".
        return Regex("txsd_(?:ИМИТАЦИЯ_)?\\d{8}_\\d{6}(?:_\\d{3})?\\.csv").matches(name)
    }

    private fun readSavedLog(path: Path): SavedLog? =
        runCatching {
            Files.newBufferedReader(path).use { reader ->
                parseSavedLog(reader, path)
            }
        }.getOrNull()

    /**
     * Each new entry gets a fresh random id and no folder.
     */
    private fun parseSavedLog(reader: BufferedReader, path: Path): SavedLog? {
        val firstLine = reader.readLine() ?: return null
        if (!firstLine.startsWith("# TXSD Desktop;")) return null
        // Fields are split on ';' and each one at its first '='; fields without '=' are dropped,
        // so "VIN=ABC;CALID=" gives VIN "ABC" and CALID "".
        val metadata = firstLine.removePrefix("# TXSD Desktop;")
            .split(';')
            .mapNotNull { field ->
                val separator = field.indexOf('=')
                if (separator < 0) null else field.substring(0, separator) to field.substring(separator + 1)
            }.toMap()
        if (metadata["SOURCE"]?.let { it !in setOf("SIMULATION", "VEHICLE") } == true) return null
        // Without SOURCE, the file needs a non-blank VIN and a CALID key, even an empty one.
        if (metadata["SOURCE"] == null &&
            (metadata["VIN"].isNullOrBlank() || !metadata.containsKey("CALID"))
        ) return null
        val description = reader.readLine() ?: return null
        if (!description.startsWith("timestamp_s,") &&
            !description.startsWith("timestamp_ms,")
        ) return null
        val firstDataLine = reader.readLine() ?: return null
        val firstTimestamp = firstDataLine.substringBefore(',').toDoubleOrNull()
        // The first data row must start with a finite number and have as many columns as the
        // header line.
        if (firstTimestamp == null ||
            !firstTimestamp.isFinite() ||
            countColumns(firstDataLine) != countColumns(description)
        ) return null
        val fileName = path.fileName.toString()
        val datePart = fileName
            .removePrefix("txsd_")
            .removePrefix("ИМИТАЦИЯ_")
            .removeSuffix(".csv")
        // After stripping the prefixes, 15 characters means the seconds-only pattern; any other
        // length is parsed with milliseconds and fails unless it matches.
        val legacyFormat = datePart.length == 15
        val formatter = if (legacyFormat) {
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
        } else {
            DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss_SSS")
        }
        // The name's local time is read in the system default zone.
        val recordedAt = LocalDateTime.parse(datePart, formatter)
            .atZone(ZoneId.systemDefault())
            .toInstant()
            .toEpochMilli()
        // parameterCount excludes the timestamp column, and durations from timestamp_ms files are
        // divided by 1000 to give seconds.
        return SavedLog(
            id = UUID.randomUUID().toString(),
            fileName = fileName,
            recordedAt = recordedAt,
            vin = metadata["VIN"] ?: "",
            calibrationIds = metadata["CALID"] ?: "",
            appVersion = metadata["VERSION"] ?: "",
            simulation = metadata["SOURCE"] == "SIMULATION",
            parameterCount = countColumns(description) - 1,
            durationSeconds = readLastValue(path) /
                (if (description.startsWith("timestamp_ms,")) 1000.0 else 1.0)
        )
    }

}
