/*
 * Records one session's diagnostic lines in a newly created, locked text file, passing every line
 * through encrypt before it is buffered. openSession creates the file and writes its header, or,
 * if a file is already open, appends a context line and returns the existing path. write,
 * writeTagged and handleCommand append lines under the shared monitor, and finish or a failed open
 * releases everything through close. Raw traces go through one TraceSuppressor per tag, kept in
 * sessions until a BRIDGE-EXIT command or close. After a file opens, older connection files beyond
 * the retention limit are deleted unless their marker byte is locked elsewhere.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.crypto.Encryptor
import com.talvitia.desktop.j2534.TraceSuppressor
import com.talvitia.desktop.storage.DataPaths
import java.io.BufferedWriter
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.channels.Channels
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.text.SimpleDateFormat
import java.util.Comparator
import java.util.Date
import java.util.UUID

/**
 * Writes a diagnostic text file per connection session; every line is passed through [encrypt].
 */
class DiagnosticLog(
    private val directory: Path = DataPaths.logsDir,
    private val maxFiles: Int = 10,
    private val retentionLimit: () -> Int = { maxFiles },
    private val detailedTrace: () -> Boolean = { false },
    private val encrypt: (String) -> String = Encryptor::encrypt,
) {
    // Guards every mutable field below; the shared SimpleDateFormat is not thread-safe, so it is
    // only used while holding this monitor.
    private val monitor = Any()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
    private var currentPath: Path? = null
    private var writer: BufferedWriter? = null
    // Time of the last flush, used to limit unforced flushes to one every 250 ms.
    private var lastFlushNanos = 0L
    private var channel: FileChannel? = null
    private var lock: FileLock? = null
    // Keyed by tag; insertion order makes flushContext and flushSummary run in the order the tags
    // were first seen.
    private val sessions = LinkedHashMap<String, TraceSuppressor>()

    fun openSession(session: String): Path {
        synchronized(monitor) {
            // Only one file is open at a time: a second call logs its context into the current
            // file instead of starting another.
            currentPath?.let { path ->
                write("Контекст: $session")
                return path
            }

            Files.createDirectories(directory)
            // The name combines a millisecond timestamp with the first 8 characters of a random
            // UUID, so sorting names also sorts by creation time.
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss_SSS").format(Date())
            val shortId = UUID.randomUUID().toString().take(8)
            val path = directory.resolve("connection_${stamp}_$shortId.txt")
            try {
                // CREATE_NEW fails if the name already exists, so another session's file is never
                // appended to.
                val normalized = FileChannel.open(
                    path,
                    StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE,
                )
                channel = normalized
                // Holds a lock on a marker byte so other instances know the file is still in use.
                lock = normalized.lock(Long.MAX_VALUE - 1, 1, false)
                writer = BufferedWriter(Channels.newWriter(normalized, StandardCharsets.UTF_8))
                currentPath = path
                val header = buildString {
                    appendLine("Example App diagnostic log")
                    appendLine("Started: ${dateFormat.format(Date())}")
                    appendLine("Session: $session")
                    appendLine("JVM: ${System.getProperty("java.version")} / ${System.getProperty("os.arch")}")
                    appendLine("Device Info:")
                    appendLine(
                        "  Windows Version: ${System.getProperty("os.name")} " +
                            "${System.getProperty("os.version")} (${System.getProperty("os.arch")})",
                    )
                    appendLine("App Info:")
                    appendLine("  Version: ${BuildInfo.appVersion}")
                    appendLine("=".repeat(78))
                }
                // The header block is encrypted as a single record, including its embedded line
                // breaks.
                writeLine(header)
                write("DIAGNOSTIC-LOG detail=${if (detailedTrace()) "FULL" else "COMPACT"}")
                // Removing older files is best-effort; a failure there keeps the new session open.
                try {
                    pruneOld()
                } catch (e: IOException) {
                } catch (e: UncheckedIOException) {
                }
                return path
            } catch (error: Exception) {
                // Resets all state so a later openSession starts fresh; the partly written file
                // stays on disk.
                close()
                throw error
            }
        }
    }

    // Returns the stored (encrypted) line, or null when no session is open.
    fun write(message: String, flush: Boolean = true, tag: String = "APP"): String? {
        synchronized(monitor) {
            if (writer == null) return null
            // Pending suppressed context is written before the line that calls for it.
            if (TraceSuppressor.shouldFlushContext(message)) sessions.values.forEach { it.flushContext() }
            val stored = writeLine("[${dateFormat.format(Date())}] [$tag] $message")
            flushIfDue(flush)
            return stored
        }
    }

    fun writeTagged(message: String, tag: String = "APP") {
        synchronized(monitor) {
            if (writer == null) return
            // The first trace for a tag creates its suppressor; its output bypasses write, so
            // those lines get no timestamp or flush of their own.
            val traceSession = sessions.getOrPut(tag) {
                TraceSuppressor(
                    output = { writeLine("[$tag] $it") },
                    isDetailed = detailedTrace,
                )
            }
            traceSession.trace("[${dateFormat.format(Date())}] [RAW] $message")
            flushIfDue(flush = false)
        }
    }

    // Returns Unit for TRACE commands and otherwise whatever write returns.
    fun handleCommand(key: String, command: String): Any? {
        synchronized(monitor) {
            if (command.startsWith("TRACE ")) {
                writeTagged(command.removePrefix("TRACE "), key)
                return Unit
            }
            // The summary is flushed before the key is dropped; a later TRACE with that key starts
            // a fresh suppressor.
            if (command.startsWith("BRIDGE-EXIT")) sessions.remove(key)?.flushSummary()
            return write(command, tag = key)
        }
    }

    // Callers must make sure writer is set; otherwise the !! throws.
    private fun writeLine(line: String): String {
        val stored = encrypt(line)
        val out = writer!!
        out.write(stored)
        out.newLine()
        return stored
    }

    private fun flushIfDue(flush: Boolean) {
        val now = System.nanoTime()
        // With flush false, a line written 100 ms after the last flush stays buffered; one written
        // 300 ms after it triggers a flush.
        if (flush || now - lastFlushNanos >= 250_000_000L) {
            writer?.flush()
            lastFlushNanos = now
        }
    }

    // Summaries are written before the final message, and close runs even if writing throws.
    fun finish(message: String) {
        synchronized(monitor) {
            try {
                sessions.values.forEach { it.flushSummary() }
                if (currentPath != null) write(message)
            } finally {
                close()
            }
        }
    }

    val currentLogPath: String?
        get() = synchronized(monitor) { currentPath?.toString() }

    /** Returns the current log file's name and bytes. */
    fun readLog(): NamedBytes? = synchronized(monitor) {
        val path = currentPath ?: return null
        // Flushes first so the returned bytes include buffered lines.
        writer?.flush()
        NamedBytes(path.fileName.toString(), Files.readAllBytes(path))
    }

    // Nested finally blocks make each step run even if an earlier one throws, and the fields are
    // always reset so the object can open a new session.
    private fun close() {
        try {
            writer?.flush()
        } finally {
            try {
                if (lock?.isValid == true) lock?.release()
            } finally {
                try {
                    writer?.close()
                } finally {
                    try {
                        channel?.close()
                    } finally {
                        writer = null
                        lock = null
                        channel = null
                        currentPath = null
                        sessions.clear()
                    }
                }
            }
        }
    }

    private fun pruneOld() {
        // For example, a retention limit of 10 keeps 9 older files plus the current one, and the
        // limit is clamped to between 1 and 100.
        val limit = retentionLimit().coerceIn(1, 100) - 1
        val candidates = Files.list(directory).use { files ->
            files
                .filter(::isStaleLogFile)
                .sorted(Comparator.comparing<Path, String> { it.fileName.toString() }.reversed())
                .toList()
        }
        candidates.drop(limit).forEach { path ->
            // A file whose marker byte is locked elsewhere is still being written and is kept.
            val canRemove = try {
                // tryLock returns null when another process holds the byte, and use releases our
                // own lock before the file is deleted.
                FileChannel.open(path, StandardOpenOption.WRITE).use { pruneChannel ->
                    pruneChannel.tryLock(Long.MAX_VALUE - 1, 1, false)
                        ?.use { true } ?: false
                }
            } catch (e: OverlappingFileLockException) {
                // Thrown when this JVM already holds a lock on that file.
                false
            } catch (e: IOException) {
                false
            }
            if (canRemove) Files.deleteIfExists(path)
        }
    }

    // The current file and files whose names don't match the connection pattern are never pruned.
    private fun isStaleLogFile(path: Path): Boolean =
        path != currentPath &&
            Files.isRegularFile(path) &&
            path.fileName.toString().matches(CONNECTION_FILE_PATTERN)

    companion object {
        private val CONNECTION_FILE_PATTERN =
            Regex("""connection_\d{8}_\d{6}(?:_\d{3})?(?:_[a-fA-F0-9]{8})?\.txt""")
    }

}
