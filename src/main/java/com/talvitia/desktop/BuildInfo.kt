package com.talvitia.desktop

import java.util.Properties

internal object BuildInfo {
    private val properties = Properties()

    val appName: String
    val appVersion: String
    val website: String
    val updateManifestUrl: String?
    val updatePublicKey: String?

    /** Base URL of the web API (bug reports, power requests, DTC analyses); null when not set. */
    val apiUrl: String?

    /** One line about the program, for the about box and reports; empty when not set. */
    val description: String get() = properties.getProperty("app.description")?.trim().orEmpty()

    init {
        // A missing resource fails object initialization, so the first access to BuildInfo throws.
        val stream = javaClass.getResourceAsStream("/app.properties")
            ?: error("Build metadata is missing")

        stream.use(properties::load)

        // A missing required key throws here rather than leaving an empty value.
        appName = checkNotNull(properties.getProperty("app.name"))
        appVersion = checkNotNull(properties.getProperty("app.version"))
        website = checkNotNull(properties.getProperty("app.website"))
        // Blank or whitespace-only values become null, the same as an absent key.
        updateManifestUrl = properties.getProperty("update.manifest.url")
            ?.trim()
            ?.takeUnless { it.isEmpty() }
        updatePublicKey = properties.getProperty("update.public.key")
            ?.trim()
            ?.takeUnless { it.isEmpty() }
        apiUrl = properties.getProperty("backend.api.url")
            ?.trim()
            ?.takeUnless { it.isEmpty() }
    }
}
