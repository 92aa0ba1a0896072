/*
 * Encrypts and decrypts token bytes with Windows DPAPI through JNA, turning exceptions and a
 * missing native library into the store's typed failures. The OS check runs once, when the object
 * is initialised. On other systems both operations fail with IoFailure without touching native
 * code.
 */
package com.talvitia.desktop.account

import com.sun.jna.platform.win32.Crypt32Util
import com.sun.jna.platform.win32.WinCrypt

// Windows DPAPI-backed cipher; unavailable on other platforms.
internal object DpapiTokenCipher : TokenCipher {
    /**
     * Passed as extra entropy to both calls. Data protected with one value cannot be unprotected
     * with another, so changing it makes previously stored tokens unreadable.
     */
    private val entropy = "Example Desktop account v1".toByteArray(Charsets.UTF_8)
    private val isWindows = System.getProperty("os.name").orEmpty().startsWith("Windows")

    @Throws(SecureStore.SecureStoreException.IoFailure::class)
    override fun encrypt(data: ByteArray): ByteArray = when {
        !isWindows -> throw SecureStore.SecureStoreException.IoFailure(UnsupportedOperationException("DPAPI is Windows-only"))
        else -> runCatching {
            // The !! turns a null result into a NullPointerException, which is then wrapped as
            // IoFailure like any other exception.
            Crypt32Util.cryptProtectData(
                data,
                entropy,
                WinCrypt.CRYPTPROTECT_UI_FORBIDDEN,
                "Example Desktop",
                null,
            )!!
        }.getOrElse { cause ->
            when (cause) {
                is Exception, is UnsatisfiedLinkError -> throw SecureStore.SecureStoreException.IoFailure(cause)
                else -> throw cause
            }
        }
    }

    @Throws(SecureStore.SecureStoreException.DecodeFailure::class, SecureStore.SecureStoreException.IoFailure::class)
    override fun decrypt(data: ByteArray): ByteArray = when {
        !isWindows -> throw SecureStore.SecureStoreException.IoFailure(UnsupportedOperationException("DPAPI is Windows-only"))
        else -> runCatching {
            // Here ordinary exceptions, including a null result, become DecodeFailure, while a
            // missing native library stays IoFailure. Other Errors propagate unchanged.
            Crypt32Util.cryptUnprotectData(
                data,
                entropy,
                WinCrypt.CRYPTPROTECT_UI_FORBIDDEN,
                null,
            )!!
        }.getOrElse { cause ->
            when (cause) {
                is Exception -> throw SecureStore.SecureStoreException.DecodeFailure(cause)
                is UnsatisfiedLinkError -> throw SecureStore.SecureStoreException.IoFailure(cause)
                else -> throw cause
            }
        }
    }
}
