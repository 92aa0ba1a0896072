/*
 * Encrypts and decrypts raw token bytes, declaring failures as the secure store's IoFailure and,
 * on decryption, DecodeFailure.
 */
package com.talvitia.desktop.account

interface TokenCipher {
    @Throws(SecureStore.SecureStoreException.IoFailure::class)
    fun encrypt(data: ByteArray): ByteArray

    @Throws(SecureStore.SecureStoreException.DecodeFailure::class, SecureStore.SecureStoreException.IoFailure::class)
    fun decrypt(data: ByteArray): ByteArray
}
