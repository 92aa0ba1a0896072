package com.talvitia.desktop.update

import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * Decodes the raw Ed25519 public key and verifies a detached signature over the manifest's
 * raw bytes.
 *
 * Decoding checks the 32-byte length so a wrong or truncated value yields `null` rather than
 * a crash.
 */
internal object SignatureVerifier {
    /** Byte count of a raw Ed25519 public key. */
    private const val KEY_BYTES = 32

    /** Byte count of a detached Ed25519 signature. */
    private const val SIGNATURE_BYTES = 64

    /**
     * The DER prefix that turns 32 raw Ed25519 key bytes into a standard X.509
     * SubjectPublicKeyInfo, so the JDK can reconstruct the key from its X509EncodedKeySpec. A fixed
     * constant for the Ed25519 (1.3.101.112) algorithm with a BIT STRING wrapper.
     */
    private val SPKI_PREFIX = byteArrayOf(
        0x30, 0x2A,
        0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70,
        0x03, 0x21, 0x00,
    )

    /**
     * Decodes a base64 value into the raw Ed25519 key it carries; `null` for a value that is
     * not valid base64 or does not decode to [KEY_BYTES] bytes.
     */
    fun decodeKey(base64: String): ByteArray? =
        try {
            // trim drops surrounding whitespace only; the basic decoder still throws on embedded
            // line breaks.
            Base64.getDecoder().decode(base64.trim()).takeIf { it.size == KEY_BYTES }
        } catch (e: IllegalArgumentException) {
            null
        }

    /**
     * @return true iff [signatureBase64] decodes to a well-formed [SIGNATURE_BYTES]-byte signature
     *   over exactly [manifestBytes], made by the raw [KEY_BYTES]-byte key [publicKeyBytes];
     *   false on malformed input or any error.
     */
    fun verify(manifestBytes: ByteArray, signatureBase64: String, publicKeyBytes: ByteArray): Boolean =
        try {
            val signature = Base64.getDecoder().decode(signatureBase64.trim())
            // The key length is checked again because callers may pass bytes that did not come
            // from decodeKey.
            if (signature.size != SIGNATURE_BYTES || publicKeyBytes.size != KEY_BYTES) {
                false
            } else {
                // 12 prefix bytes plus 32 key bytes give the 44-byte encoding.
                val spki = SPKI_PREFIX + publicKeyBytes
                val key = KeyFactory.getInstance("Ed25519").generatePublic(X509EncodedKeySpec(spki))
                val sig = Signature.getInstance("Ed25519").apply {
                    initVerify(key)
                    // The signature covers these exact bytes, so a re-serialized manifest would
                    // not verify.
                    update(manifestBytes)
                }
                sig.verify(signature)
            }
        } catch (e: Exception) {
            // Bad base64, a JDK without Ed25519 and an invalid key spec all land here, so any
            // error reads as unverified.
            false
        }
}
