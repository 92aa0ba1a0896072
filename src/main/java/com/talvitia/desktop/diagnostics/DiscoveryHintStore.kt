/*
 * Remembers, per vehicle, which catalog sensor IDs returned raw data, in a properties file keyed
 * by the SHA-256 hex of the VIN. Reading accepts only a file with the expected revision tag and
 * keeps only IDs still in SensorCatalog. Saving merges the current entry, resets the file on a
 * stale tag or once it holds more than 101 keys, and replaces it through a temporary file.
 */
package com.talvitia.desktop.diagnostics

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties

class DiscoveryHintStore(private val path: Path) {
    fun readHintedIds(vin: String?): Set<String> {
        ProfileRegistry.detectBrand(vin) ?: return emptySet()
        if (!Files.exists(path)) return emptySet()
        val properties = Properties()
        Files.newInputStream(path).use(properties::load)
        // A missing or different revision tag means the stored hints are ignored.
        if (properties.getProperty("revision") != "enhanced-20261028-v2") return emptySet()
        val knownIds = SensorCatalog.definitions.map { it.qualifiedId }.toSet()
        return properties.getProperty(vin!!.sha256()).orEmpty().split('|').filter { it in knownIds }.toSet()
    }

    fun saveHints(vin: String?, snapshot: EnhancedSnapshot) {
        ProfileRegistry.detectBrand(vin) ?: return
        val properties = Properties()
        if (Files.exists(path)) Files.newInputStream(path).use(properties::load)
        if (properties.getProperty("revision") != "enhanced-20261028-v2") properties.clear()
        properties["revision"] = "enhanced-20261028-v2"
        // Only readings with a raw value count; if none do, an empty entry is stored.
        properties[vin!!.sha256()] = snapshot.readings
            .filter { it.raw != null }
            .joinToString("|") { it.definition.qualifiedId }
        // Keep only the current vehicle's hints once the file grows too large.
        if (properties.size > 101) {
            // The size includes the revision key, so 102 keys (101 vehicles) trigger this reset.
            val currentKey = vin.sha256()
            val currentValue = properties.getProperty(currentKey)
            properties.clear()
            properties["revision"] = "enhanced-20261028-v2"
            properties[currentKey] = currentValue
        }
        Files.createDirectories(path.toAbsolutePath().parent)
        // The temporary file sits beside the target, so the move stays in one directory; the
        // finally block deletes it only if the move did not happen.
        val temporary = Files.createTempFile(path.toAbsolutePath().parent, "enhanced-", ".tmp")
        try {
            Files.newOutputStream(temporary).use {
                properties.store(it, "Examplesoft discovery hints; never decoding permission")
            }
            Files.move(temporary, path.toAbsolutePath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            Files.deleteIfExists(temporary)
        }
    }

    private fun String.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray())
        return digest.joinToString("") { "%02x".format(it) }
    }
}
