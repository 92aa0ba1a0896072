package com.talvitia.desktop.account

import com.talvitia.desktop.account.SecureStore.SecureStoreException
import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.nio.file.StandardCopyOption

/**
 * A [SecureStore] backed by one cipher-sealed file per key.
 *
 * Each write goes to a sibling `.tmp` file that is then moved over
 * the target, atomically where the file system supports it and as a
 * plain replace otherwise.
 *
 * The cipher is injected so this layer can be used without the
 * default [DpapiTokenCipher].
 */
class FileSecureStore(
    private val root: Path,
    private val cipher: TokenCipher = DpapiTokenCipher,
) : SecureStore {

    /** One key → one `.bin` file under [root]; keys outside
     *  [KEY_PATTERN] are rejected. */
    private fun resolvePath(key: String): Path {
        // This throws IllegalArgumentException, not SecureStoreException, and does so before any
        // file access.
        require(KEY_PATTERN.matches(key)) { "Bad secure-store key" }
        return root.resolve("$key.bin")
    }

    @Throws(SecureStoreException.DecodeFailure::class, SecureStoreException.IoFailure::class)
    override fun read(key: String): String? {
        val path = resolvePath(key)
        val sealed = try {
            // A missing file means no stored value. Any other read error becomes IoFailure.
            Files.readAllBytes(path)
        } catch (_: NoSuchFileException) {
            return null
        } catch (ex: Exception) {
            throw SecureStoreException.IoFailure(ex)
        }
        val payload = cipher.decrypt(sealed)
        return try {
            // The default decoder reports malformed UTF-8 instead of replacing it, so a bad
            // payload becomes DecodeFailure rather than altered text.
            Charsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(payload)).toString()
        } catch (ex: CharacterCodingException) {
            throw SecureStoreException.DecodeFailure(ex)
        } finally {
            // The plaintext bytes are zeroed whether decoding succeeds or fails.
            payload.fill(0)
        }
    }

    @Throws(SecureStoreException::class)
    override fun write(key: String, value: String) {
        val path = resolvePath(key)
        val payload = value.encodeToByteArray()
        val sealed = try {
            cipher.encrypt(payload)
        } finally {
            // The plaintext is wiped even when encrypt throws.
            payload.fill(0)
        }
        try {
            Files.createDirectories(root)
            // The temp file sits in the same directory so the move stays on one file system. Its
            // unique name keeps concurrent writes from sharing a temp file.
            val tmp = Files.createTempFile(root, ".${path.fileName}.", ".tmp")
            try {
                Files.write(tmp, sealed)
                try {
                    Files.move(
                        tmp,
                        path,
                        StandardCopyOption.ATOMIC_MOVE,
                        StandardCopyOption.REPLACE_EXISTING,
                    )
                } catch (_: AtomicMoveNotSupportedException) {
                    // The target is still replaced, but without the atomic guarantee.
                    Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING)
                }
            } finally {
                // After a successful move the temp file is gone, so this only clears leftovers
                // from a failed write or move.
                Files.deleteIfExists(tmp)
            }
        } catch (ex: SecureStoreException) {
            throw ex
        } catch (ex: Exception) {
            throw SecureStoreException.IoFailure(ex)
        }
    }

    @Throws(SecureStoreException.IoFailure::class)
    override fun delete(key: String) {
        val path = resolvePath(key)
        try {
            Files.deleteIfExists(path)
        } catch (ex: Exception) {
            throw SecureStoreException.IoFailure(ex)
        }
    }

    private companion object {
        /** The only shapes that become file names; path separators
         *  can never appear in them. */
        private val KEY_PATTERN = Regex("[a-z][a-z0-9.]{0,40}")
    }
}
