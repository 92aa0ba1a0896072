package com.talvitia.desktop.crypto

import com.talvitia.desktop.storage.DataPaths
import java.nio.file.FileAlreadyExistsException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.security.SecureRandom
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * Encrypts stored log lines with AES-GCM. Each record is Base64 of a 12-byte nonce followed by
 * the ciphertext and its 16-byte tag, so even an empty line gives 28 bytes. The 256-bit key is
 * created once and kept in the data folder.
 */
object Encryptor {
    private const val NONCE_BYTES = 12
    private const val TAG_BITS = 128

    private val random = SecureRandom()

    private val key: SecretKeySpec by lazy { SecretKeySpec(loadOrCreateKey(DataPaths.rootDir.resolve("diagnostic.key")), "AES") }

    fun encrypt(text: String): String {
        val nonce = ByteArray(NONCE_BYTES).also(random::nextBytes)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(TAG_BITS, nonce))
        return Base64.getEncoder().encodeToString(nonce + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
    }

    /** Reverses [encrypt]; a record altered in storage fails the tag check and throws. */
    fun decrypt(record: String): String {
        val bytes = Base64.getDecoder().decode(record)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, NONCE_BYTES))
        return String(cipher.doFinal(bytes, NONCE_BYTES, bytes.size - NONCE_BYTES), Charsets.UTF_8)
    }

    private fun loadOrCreateKey(file: Path): ByteArray {
        if (Files.exists(file)) return Files.readAllBytes(file)
        Files.createDirectories(file.parent)
        val created = ByteArray(32).also(random::nextBytes)
        return try {
            // CREATE_NEW: when another instance wrote the key first, its key is used instead.
            Files.write(file, created, StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)
            created
        } catch (e: FileAlreadyExistsException) {
            Files.readAllBytes(file)
        }
    }
}
