/*
 * Builds the backend endpoints and key from the bundled app.properties, returning null instead of
 * a partial config when anything is missing or invalid. load reads the classpath resource,
 * fromProperties picks the three keys, and create validates them through normalizeUrl and
 * trimmedOrNull.
 */
package com.talvitia.desktop.account

import java.net.URI
import java.util.Locale
import java.util.Properties

class BackendConfig private constructor(
    val authUrl: String,
    val anonKey: String,
    val billingUrl: String,
) {
    override fun toString(): String = "BackendConfig(auth=$authUrl, billing=$billingUrl)"

    companion object BackendConfigFactory {
        // Hosts for which plain http is accepted.
        private val LOCAL_HOSTS = setOf("127.0.0.1", "localhost", "[::1]", "::1")

        /**
         * A missing resource gives null through the safe call. Any exception while reading or
         * validating is also turned into null by runCatching.
         */
        fun load(): BackendConfig? = runCatching {
            BackendConfig::class.java.getResourceAsStream("/app.properties")?.use { stream ->
                fromProperties(Properties().also { it.load(stream) })
            }
        }.getOrNull()

        fun fromProperties(properties: Properties): BackendConfig? = create(
            authUrl = properties.getProperty("backend.auth.url"),
            anonKey = properties.getProperty("backend.anon.key"),
            billingUrl = properties.getProperty("backend.billing.url"),
        )

        /**
         * Blank values and values containing the REPLACE-ME marker count as absent.
         */
        private fun trimmedOrNull(value: String?): String? =
            value?.trim()?.takeIf { it.isNotEmpty() && !it.contains("REPLACE-ME") }

        // Accepts https URLs, or http on loopback only; rejects user info, query and fragment.
        private fun normalizeUrl(value: String?): String? {
            // Trailing slashes are stripped so callers can append paths. A value ending in
            // "/billing/" becomes "/billing", so appending "/entitlement" gives a single slash.
            val trimmed = trimmedOrNull(value)?.trimEnd('/') ?: return null
            val uri = runCatching { URI(trimmed) }.getOrNull() ?: return null
            // Relative or hostless URIs have no host and are rejected here.
            val host = uri.host?.lowercase(Locale.ROOT) ?: return null
            if (uri.rawUserInfo != null || uri.rawQuery != null || uri.rawFragment != null) return null
            return when (uri.scheme?.lowercase(Locale.ROOT)) {
                "https" -> trimmed
                "http" -> trimmed.takeIf { host in LOCAL_HOSTS }
                else -> null
            }
        }

        /**
         * All three values are required, and the first one that fails validation makes the whole
         * result null.
         */
        fun create(authUrl: String?, anonKey: String?, billingUrl: String?): BackendConfig? {
            val auth = normalizeUrl(authUrl) ?: return null
            val billing = normalizeUrl(billingUrl) ?: return null
            val key = trimmedOrNull(anonKey) ?: return null
            return BackendConfig(auth, key, billing)
        }
    }
}
