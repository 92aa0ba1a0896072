/*
 * Saves per-vehicle discovery results as one properties file per VIN and reads them back with
 * strict checks. saveSnapshot turns a VehicleCapabilities into sorted, pipe-joined properties,
 * writes them to a temp file in the same directory, moves that file over the target and then trims
 * older snapshots. loadSnapshot and loadSelection read the same keys, and any parse or validation
 * failure makes them return null. loadSnapshot also returns a result only when the stored
 * signature equals the caller's computeSignature value, so callers compute that signature first.
 */
package com.talvitia.desktop.diagnostics

import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties

/**
 * Stores vehicle capabilities and user-selected signal keys in one properties file per VIN,
 * named by the SHA-256 hash of the VIN.
 */
internal class VehicleCapabilityStore(
    private val directory: Path,
    private val clock: () -> Long = { System.currentTimeMillis() }
) {
    companion object {
        /**
         * Matches only the names that snapshotPath produces, which are 64 lowercase hex digits
         * plus the extension, so other files in the directory are never counted or deleted.
         */
        private val SnapshotFilePattern = Regex("[a-f0-9]{64}\\.properties")

        /**
         * A valid VIN has 17 uppercase letters or digits, with I, O and Q excluded, and must not
         * repeat one character throughout; "11111111111111111" passes the regex but fails the
         * distinct-character test.
         */
        fun isValidVin(value: String?): Boolean =
            value != null && value.matches(Regex("[A-HJ-NPR-Z0-9]{17}")) && value.toSet().size > 1

        /**
         * Sorting the maps and each id list makes the hash independent of insertion order. For
         * example, units {2024: [B, A]} contributes "2024:A,B;" to the fingerprint however the set
         * is ordered.
         */
        fun computeSignature(
            transport: ProtocolSpec,
            units: Map<Int, Set<String>>,
            routes: Map<Int, List<String>>
        ): String {
            val fingerprint = buildString {
                // This fixed prefix is part of the hash, so changing it invalidates every stored
                // signature and causes all existing snapshots to be rejected on load.
                append("vehicle-memory-v2|j1979-universal-20261026-v2|enhanced-20261025-v1|20261025-2|")
                append("${transport.id}/${transport.baud}/${transport.connectFlags}/${transport.serialInit}|")
                units.toSortedMap().forEach { (address, ids) ->
                    append("$address:${ids.sorted().joinToString(",")};")
                }
                append('|')
                routes.toSortedMap().forEach { (catalogId, logicalIds) ->
                    append("$catalogId:${logicalIds.sorted().joinToString(",")};")
                }
            }
            return sha256Hex(fingerprint)
        }

        /**
         * Produces 64 lowercase hex characters, which is the form SnapshotFilePattern expects.
         */
        private fun sha256Hex(value: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(value.toByteArray(Charsets.UTF_8))
                .joinToString("") { "%02x".format(it) }
    }

    // The file name is the hash of the VIN rather than the VIN itself, so the same VIN always maps
    // to the same file.
    private fun snapshotPath(vin: String): Path = directory.resolve(sha256Hex(vin) + ".properties")

    // Returns false when the directory does not exist, instead of letting Files.list throw.
    fun hasSnapshots(): Boolean =
        Files.isDirectory(directory) && Files.list(directory).use { paths -> paths.anyMatch(::isSnapshotFile) }

    private fun isSnapshotFile(path: Path): Boolean =
        SnapshotFilePattern.matches(path.fileName.toString())

    // Inside the inline runCatching block, return null exits this function directly. A missing
    // file or an I/O error becomes null through getOrNull. The signature and age are not checked
    // here.
    fun loadSelection(vin: String?): Set<String>? = runCatching {
        if (!isValidVin(vin)) return null
        val properties = Properties()
        Files.newInputStream(snapshotPath(vin!!)).use(properties::load)
        if (properties.getProperty("schema") != "1" || !properties.containsKey("selection")) return null
        properties.getProperty("selection").split('|')
            .map(SensorCatalog::normalizeKey)
            .filter { signal -> SignalLookup.isKnownSignal(signal) }
            .toSet()
    }.getOrNull()

    fun loadSnapshot(vin: String?, signature: String): VehicleCapabilities? = runCatching {
        if (!isValidVin(vin)) return null
        val properties = Properties()
        Files.newInputStream(snapshotPath(vin!!)).use(properties::load)
        // savedAt is parsed before the schema check, so a missing or non-numeric value throws and
        // the load yields null.
        val savedAt = properties.getProperty("savedAt").toLong()
        if (properties.getProperty("schema") != "1" || properties.getProperty("signature") != signature) return null
        // Snapshots older than 90 days, or dated in the future, are ignored.
        val age = clock() - savedAt
        // The window is 7,776,000,000 ms. A snapshot saved 91 days ago gives a larger age and is
        // rejected, and a negative age from a future savedAt is also rejected.
        if (age !in 0..90 * 24 * 60 * 60 * 1_000L) return null
        val sources = properties.stringPropertyNames()
            .filter { it.startsWith("ecu.") }
            .associate { key ->
                val address = key.removePrefix("ecu.").toInt(16)
                val values = properties.parseList(key)
                require(values.all { it.matches(Regex("[0-9A-F]{2}")) })
                address to values
            }
        require(sources.isNotEmpty())
        // Stored fields that PidCatalog2.hasPid rejects are dropped silently instead of failing
        // the load.
        val fields = properties.parseList("fields").filterTo(mutableSetOf(), PidCatalog2::hasPid)
        val routes = properties.parseList("routes").associate { entry ->
            val parts = entry.split(':')
            // An entry such as "0C:7E8" maps catalog id "0C" to logical address 2024.
            require(parts.size == 2 && parts[0].matches(Regex("[0-9A-F]{2}")))
            parts[0] to parts[1].toInt(16)
        }
        // Every route must point to an address whose source list contains that catalog id, which
        // keeps routes consistent with sources.
        require(routes.all { (catalogId, logicalId) -> catalogId in (sources[logicalId] ?: emptySet()) })
        val searchHistory = if (properties.containsKey("search.baseline")) {
            VehicleSearchHistory(
                baselineSignals = properties.parseList("search.baseline")
                    .map(SensorCatalog::normalizeKey)
                    .filter { SignalLookup.isKnownSignal(it) }
                    .toSet(),
                additionalSignals = properties.parseList("search.additional")
                    .map(SensorCatalog::normalizeKey)
                    .filter { SignalLookup.isKnownSignal(it) }
                    .toSet(),
                fullSearchState = DiscoveryState.entries.firstOrNull {
                    // The stored state is matched by enum name, and a name with no matching entry
                    // gives null.
                    it.name == properties.getProperty("search.full.state")
                }
            ).interruptIfRunning()
        } else null
        val selection = properties.parseList("selection")
            .mapTo(mutableSetOf(), SensorCatalog::normalizeKey)
            .filter { SignalLookup.isKnownSignal(it) }
            .toSet()
        VehicleCapabilities(
            signature = signature,
            sources = sources,
            routes = routes,
            fields = fields,
            selection = selection,
            enhancedDefinitions = properties.parseList("enhanced")
                .filterTo(mutableSetOf()) { candidate -> SensorCatalog.definitions.any { it.qualifiedId == candidate } },
            standardComplete = properties.getProperty("standard.complete").toBooleanStrict(),
            enhancedComplete = properties.getProperty("enhanced.complete").toBooleanStrict(),
            layouts = properties.parseList("layouts").also { layouts ->
                val validSources = sources.values.flatten().toSet()
                // Each layout entry must appear in at least one source's value list.
                require(layouts.all(validSources::contains))
            },
            searchHistory = searchHistory,
            enhancedChecked = properties.takeIf { it.containsKey("enhanced.checked") }?.parseList("enhanced.checked"),
            simosIdentity = properties.getProperty("simos.identity"),
            groupedProbeUnsafe = properties.getProperty("standard.grouped.unsafe") == "true",
            groupedProbeVerified = properties.getProperty("standard.grouped.verified") == "true"
        )
    }.getOrNull()

    fun saveSnapshot(vin: String?, capabilities: VehicleCapabilities) {
        // Empty sources are never written, which matches the require in loadSnapshot. Unlike the
        // load methods, I/O errors here propagate to the caller.
        if (!isValidVin(vin) || capabilities.sources.isEmpty()) return
        Files.createDirectories(directory)
        val target = snapshotPath(vin!!)
        val properties = Properties().apply {
            setProperty("schema", "1")
            setProperty("savedAt", clock().toString())
            setProperty("signature", capabilities.signature)
            capabilities.sources.forEach { (address, values) ->
                setProperty("ecu.%X".format(address), values.sorted().joinToString("|"))
            }
            setProperty(
                "routes",
                capabilities.routes.toSortedMap().entries.joinToString("|") { "${it.key}:%X".format(it.value) }
            )
            setProperty("fields", capabilities.fields.sorted().joinToString("|"))
            setProperty("layouts", capabilities.layouts.sorted().joinToString("|"))
            setProperty("selection", capabilities.selection.sorted().joinToString("|"))
            setProperty("enhanced", capabilities.enhancedDefinitions.sorted().joinToString("|"))
            setProperty("standard.complete", capabilities.standardComplete.toString())
            setProperty("enhanced.complete", capabilities.enhancedComplete.toString())
            capabilities.enhancedChecked?.let { setProperty("enhanced.checked", it.sorted().joinToString("|")) }
            capabilities.simosIdentity?.let { setProperty("simos.identity", it) }
            if (capabilities.groupedProbeUnsafe) setProperty("standard.grouped.unsafe", "true")
            // The verified flag is written only when the unsafe flag is not set, so a reloaded
            // snapshot never has both set.
            if (capabilities.groupedProbeVerified && !capabilities.groupedProbeUnsafe) {
                setProperty("standard.grouped.verified", "true")
            }
            capabilities.searchHistory?.interruptIfRunning()?.let { history ->
                setProperty("search.baseline", history.baselineSignals.sorted().joinToString("|"))
                setProperty("search.additional", history.additionalSignals.sorted().joinToString("|"))
                // "UNKNOWN" is written when the state is null. On load, that name becomes null
                // unless DiscoveryState has an entry with that name.
                setProperty("search.full.state", history.fullSearchState?.name ?: "UNKNOWN")
            }
        }
        // The temp file is created in the target directory so that the atomic move stays on one
        // file system.
        val temp = Files.createTempFile(directory, "vehicle-", ".tmp")
        try {
            Files.newOutputStream(temp).use { output ->
                properties.store(output, "EXDIAG vehicle capabilities; no measured values")
            }
            try {
                Files.move(
                    temp,
                    target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE
                )
            } catch (_: AtomicMoveNotSupportedException) {
                // When an atomic move is not supported, a plain replacing move is used instead.
                Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move this finds nothing to delete. After a failed write it
            // removes the leftover temp file.
            Files.deleteIfExists(temp)
        }
        boundSnapshots(target)
    }

    // Trimming runs only after a successful write, and the file just written is excluded so it is
    // never deleted.
    private fun boundSnapshots(preserve: Path) {
        Files.list(directory).use { paths ->
            paths
                .filter { isSnapshotFile(it) && it != preserve }
                .sorted(compareByDescending<Path> { Files.getLastModifiedTime(it).toMillis() })
                .toList()
                // Keeps the 99 most recently modified snapshots besides the one just written.
                .drop(99)
                .forEach { Files.deleteIfExists(it) }
        }
    }

    // A missing key gives an empty set. Blank segments are dropped and duplicates collapse.
    private fun Properties.parseList(key: String): Set<String> =
        getProperty(key).orEmpty().split('|').filter(String::isNotBlank).toSet()
}
