/*
 * Prepares the data root, optionally importing a legacy folder. The legacy folder is copied into a
 * sibling staging directory, which is then moved into place; the legacy originals are never
 * modified. A lock file beside the root serializes concurrent callers, and a second lock inside
 * the legacy recordings folder blocks the import while an older application holds it. A marker
 * file records that the root is initialized, so later calls return at once.
 */
package com.talvitia.desktop.storage

import java.nio.channels.FileChannel
import java.nio.channels.OverlappingFileLockException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.nio.file.StandardOpenOption
import java.util.Comparator

/** Copies the earlier TXSD folder in the user's home into the new data root. */
object DataMigrator {
    /** Returns true when legacy data exists but the data root already has content, so nothing was imported. */
    fun migrateIfNeeded(
        dataRoot: Path,
        legacyRoot: Path,
        allowLegacyImport: Boolean,
    ): Boolean {
        val root = dataRoot.toAbsolutePath().normalize()
        val legacy = legacyRoot.toAbsolutePath().normalize()
        Files.createDirectories(root.parent)
        // The lock sits beside the root, not inside it, so it can be taken before the root exists
        // and never counts as root content in the emptiness check.
        val lockFile = root.resolveSibling(".${root.fileName}.migration.lock")
        FileChannel.open(
            lockFile,
            StandardOpenOption.CREATE,
            StandardOpenOption.WRITE,
        ).use { channel ->
            val lock = try { channel.tryLock() } catch (_: OverlappingFileLockException) {
                null
            } ?: throw IllegalStateException("Another TXSD window is preparing the data folder. Close it and retry.")
            lock.use {
                if (Files.isSymbolicLink(root)) {
                    throw IllegalArgumentException("The TXSD data folder cannot be a symbolic link: $root")
                }
                if (Files.exists(root.resolve(".txsd-data-layout-v1"))) return false
                // An explicit data dir, a legacy path equal to the root, or a legacy path that is
                // missing or is a symlink gets no import: the root is just created and marked.
                if (!allowLegacyImport || legacy == root || !Files.isDirectory(legacy, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(root)
                    Files.writeString(
                        root.resolve(".txsd-data-layout-v1"),
                        "TXSD local data layout 1\n",
                        StandardOpenOption.CREATE,
                        StandardOpenOption.TRUNCATE_EXISTING,
                    )
                    return false
                }
                if (Files.exists(root) && !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)) {
                    throw IllegalArgumentException("The data path is not a directory: $root")
                }
                // A non-empty root without the marker is left as is; true tells the caller that
                // the legacy data was not merged.
                if (Files.exists(root) && Files.list(root).use { it.findAny() }.isPresent) return true
                val recordingLibraryLock = legacy.resolve("csv_logs/.txsd-library.lock")
                // Without a csv_logs folder there is no recordings library to lock, so staging
                // runs unlocked.
                if (!Files.isDirectory(recordingLibraryLock.parent, LinkOption.NOFOLLOW_LINKS)) {
                    stageLegacyData(legacy, root)
                    return false
                }
                FileChannel.open(
                    recordingLibraryLock,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE,
                ).use { legacyChannel ->
                    val legacyLock = try {
                        legacyChannel.tryLock()
                    } catch (_: OverlappingFileLockException) {
                        null
                    } ?: throw IllegalStateException("Close the earlier TXSD application before importing its recordings.")
                    legacyLock.use { stageLegacyData(legacy, root) }
                }
                return false
            }
        }
    }

    private fun stageLegacyData(legacyRoot: Path, dataRoot: Path) {
        // For example, a root /x/TXSD stages in /x/.TXSD.legacy-staging, and leftovers from an
        // interrupted run are cleared first.
        val staging = dataRoot.resolveSibling(".${dataRoot.fileName}.legacy-staging")
        if (Files.isSymbolicLink(staging)) {
            throw IllegalArgumentException("Invalid migration staging folder: $staging")
        }
        if (Files.exists(staging, LinkOption.NOFOLLOW_LINKS)) {
            // Reverse order deletes children before their parents, so each directory is empty when
            // it is removed; a symlink or an entry outside staging aborts the cleanup.
            Files.walk(staging).use { paths ->
                paths.sorted(Comparator.reverseOrder()).forEach { path ->
                    val normalized = path.normalize()
                    if (normalized.startsWith(staging) && !Files.isSymbolicLink(path)) {
                        Files.delete(path)
                    } else {
                        throw IllegalArgumentException("Invalid migration staging entry: $path")
                    }
                }
            }
        }
        Files.createDirectories(staging)
        Files.walk(legacyRoot).use { paths ->
            paths.forEach { source ->
                if (Files.isSymbolicLink(source)) {
                    throw IllegalArgumentException("A legacy data link needs manual import: $source")
                }
                val target = staging.resolve(legacyRoot.relativize(source))
                if (Files.isDirectory(source, LinkOption.NOFOLLOW_LINKS)) {
                    Files.createDirectories(target)
                } else if (!source.fileName.toString().endsWith(".lock")) {
                    // Copying to a temp file and then moving it means a partly copied file never
                    // carries the final name; the finally block removes the temp file if the copy
                    // fails.
                    val temp = Files.createTempFile(target.parent, ".migrating-", ".tmp")
                    try {
                        Files.copy(
                            source,
                            temp,
                            StandardCopyOption.REPLACE_EXISTING,
                            StandardCopyOption.COPY_ATTRIBUTES,
                        )
                        moveAtomically(temp, target, replaceExisting = true)
                    } finally {
                        Files.deleteIfExists(temp)
                    }
                }
            }
        }
        Files.writeString(
            staging.resolve(".txsd-data-layout-v1"),
            "Copied from $legacyRoot; originals retained.\n",
            StandardOpenOption.CREATE,
            StandardOpenOption.TRUNCATE_EXISTING,
        )
        // The root can only be missing or empty here, since a non-empty root returned earlier.
        // Deleting it lets the move without replace publish the whole staging tree.
        if (Files.exists(dataRoot)) Files.delete(dataRoot)
        moveAtomically(staging, dataRoot, replaceExisting = false)
    }

    private fun moveAtomically(source: Path, target: Path, replaceExisting: Boolean) {
        val options = if (replaceExisting) {
            arrayOf(StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } else {
            arrayOf(StandardCopyOption.ATOMIC_MOVE)
        }
        try {
            Files.move(source, target, *options)
        } catch (_: AtomicMoveNotSupportedException) {
            if (replaceExisting) {
                Files.move(source, target, StandardCopyOption.REPLACE_EXISTING)
            } else {
                Files.move(source, target)
            }
        }
    }
}
