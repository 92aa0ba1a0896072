package com.talvitia.desktop.account

/**
 * Small secret values stored by key.
 *
 * The production implementation is [FileSecureStore]: one
 * encrypted file per key.
 */
interface SecureStore {

    /** The stored value, or null when there is none. */
    @Throws(SecureStoreException.DecodeFailure::class, SecureStoreException.IoFailure::class)
    fun read(key: String): String?

    /** Store [value] under [key], replacing any previous value. */
    @Throws(SecureStoreException::class)
    fun write(key: String, value: String)

    /** Remove [key]. Deleting a key that is absent is not an error. */
    @Throws(SecureStoreException.IoFailure::class)
    fun delete(key: String)

    /**
     * Sealed, so callers can handle every failure exhaustively: IoFailure for storage errors,
     * DecodeFailure for a stored value that cannot be decoded.
     */
    sealed class SecureStoreException(cause: Throwable) : Exception(cause) {
        class IoFailure(cause: Throwable) : SecureStoreException(cause)
        class DecodeFailure(cause: Throwable) : SecureStoreException(cause)
    }
}
