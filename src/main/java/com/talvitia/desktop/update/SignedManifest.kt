package com.talvitia.desktop.update

import java.net.URI

/**
 * The parsed location of a signed updates manifest: the manifest URL, the sibling signature
 * URL, and the Ed25519 public key already decoded into 32 raw bytes.
 *
 * [parse] validates the URL shape (an `https` scheme with a host, no query or fragment or
 * userinfo) and decodes the key once.
 */
class SignedManifest(
    val manifestUrl: URI,
    val publicKey: ByteArray,
) {
    /** The host of the manifest URL. */
    val host: String get() = manifestUrl.host

    /** The detached signature always sits next to the manifest. */
    val signatureUri: URI get() = URI("$manifestUrl.sig")

    companion object {
        /**
         * Parses and validates a manifest URL, decoding [publicKeyBase64] once;
         * `null` for blank/empty input, a non-https URL, a missing host, a query, a fragment,
         * userinfo, or a missing or invalid key.
         */
        fun parse(manifestUrl: String?, publicKeyBase64: String?): SignedManifest? {
            val raw = manifestUrl?.trim().orEmpty()
            if (raw.isEmpty()) return null
            // The URI constructor throws on malformed text; that becomes null instead.
            val uri = runCatching { URI(raw) }.getOrNull() ?: return null
            // The comparison is case-sensitive, so "HTTPS" is rejected.
            if (uri.scheme != "https") return null
            if (uri.host.isNullOrEmpty()) return null
            if (uri.query != null || uri.fragment != null || uri.userInfo != null) return null
            val publicKey = publicKeyBase64?.let(SignatureVerifier::decodeKey) ?: return null
            return SignedManifest(uri, publicKey)
        }
    }
}
