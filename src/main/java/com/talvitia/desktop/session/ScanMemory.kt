/*
 * Remembers, per vehicle, a set of strings from an earlier scan in a properties file, keyed by the
 * SHA-256 of the VIN rather than the VIN itself. Each entry puts a signature built from the brand
 * and its UDS catalog name ahead of the items, so load returns nothing once either no longer
 * matches. save reloads and rewrites the whole file through a temporary file.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.Manufacturer
import com.talvitia.desktop.diagnostics.UdsCatalog
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Properties

/** File-backed scan memory keyed by non-reversible vehicle hash. */
class ScanMemory(private val file: Path) {
    /**
     * Lowercase hex of the 32-byte digest, always 64 characters.
     */
    private fun hashKey(vin: String): String = MessageDigest.getInstance("SHA-256")
        .digest(vin.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun scanSignature(brand: Manufacturer): String =
        "$brand:${UdsCatalog.forManufacturer(brand)?.name}:enhanced-20261028-v2"

    fun load(vin: String?, brand: Manufacturer): Set<String> {
        if (vin == null || !Files.exists(file)) return emptySet()
        val properties = Properties()
        Files.newInputStream(file).use { properties.load(it) }
        val stored = properties.getProperty(hashKey(vin)) ?: return emptySet()
        val parts = stored.split('|')
        // A stored value reads like signature|a|b. A mismatched signature gives an empty set, and
        // blank items are dropped.
        return if (parts.firstOrNull() == scanSignature(brand)) parts.drop(1).filter(String::isNotBlank).toSet() else emptySet()
    }

    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun save(vin: String?, brand: Manufacturer, probed: Set<String>) {
        if (vin == null) return
        val properties = Properties()
        if (Files.exists(file)) Files.newInputStream(file).use { properties.load(it) }
        properties.setProperty(hashKey(vin), (listOf(scanSignature(brand)) + probed.sorted()).joinToString("|"))
        // Past 50 entries only the current vehicle's entry is kept.
        if (properties.size > 50) {
            val current = properties.getProperty(hashKey(vin))
            properties.clear()
            properties.setProperty(hashKey(vin), current)
        }
        Files.createDirectories(file.toAbsolutePath().parent)
        // The temporary file sits beside the target and replaces it only after it is fully
        // written. If writing or moving fails, the finally block deletes it; after a move, the
        // delete finds nothing.
        val temporary = Files.createTempFile(file.toAbsolutePath().parent, "brand-", ".tmp")
        try {
            Files.newOutputStream(temporary).use { properties.store(it, "Contoso brand UDS scan memory; never decoding permission") }
            Files.move(temporary, file.toAbsolutePath(), StandardCopyOption.REPLACE_EXISTING)
        } finally { Files.deleteIfExists(temporary) }
    }
}
