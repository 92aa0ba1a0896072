/*
 * Stores per-VIN card layouts as a JSON object that maps hashed VIN keys to records, kept either
 * in a file or, when the path is null, in the cards map. Every public method is synchronized and
 * rebuilds the full map through readFile. Save copies that map, edits and trims it, then hands it
 * to writeFile, so the whole store is rewritten on each save. Records hold only non-default card
 * settings, the card order, the VIN's last six characters and a save time.
 */
package com.talvitia.desktop.cache

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Persists per-vehicle dashboard card layouts to a single JSON file,
 * or keeps them in memory when no path is given.
 *
 * Each vehicle (keyed by a SHA-256 hash of its VIN) is a record of its
 * non-default card settings and the card order.
 *
 * Capped at 100 entries — the oldest written are evicted first.
 */
class CardCache(private val path: Path?) {
    /**
     * Used only when path is null; readFile returns it directly, so callers copy it before
     * changing it.
     */
    private var cards: LinkedHashMap<String, JsonObject> = LinkedHashMap()

    @Synchronized
    fun load(vin: String?): CardLayout {
        vin ?: return CardLayout()
        val rec = readFile()[hashKey(vin)] ?: return CardLayout()
        return decode(rec)
    }

    @Synchronized
    fun save(vin: String?, layout: CardLayout) {
        vin ?: return
        val all = LinkedHashMap(readFile())
        // Removing the key first makes the reinserted key land last, so insertion order runs from
        // least to most recently saved.
        all.remove(hashKey(vin))
        // An empty layout is not reinserted, which deletes the vehicle's record.
        if (layout.cards.isNotEmpty() || layout.order.isNotEmpty()) {
            val rec = buildJsonObject {
                put("v", 1)
                put("vin", vin.takeLast(6))
                put("saved", System.currentTimeMillis())
                put("cards", JsonObject(layout.cards
                    .filterValues { !it.isDefault }
                    .mapValues { it.value.toJson() }))
                put("order", JsonArray(layout.order.map { JsonPrimitive(it) }))
            }
            all[hashKey(vin)] = rec
        }
        // Drops keys from the front, which are the least recently saved; with 101 entries only the
        // first one goes.
        while (all.size > 100) {
            all.remove(all.keys.first())
        }
        writeFile(all)
    }

    @Synchronized
    fun listOthers(vin: String?): List<CardLayoutOwner> {
        // With a null VIN, mine is null and no key matches it, so every record is listed.
        val mine = vin?.let { hashKey(it) }
        // Missing fields default to empty text and 0, so records without a save time sort last.
        return readFile()
            .filterKeys { it != mine }
            .map { (id, rec) ->
                CardLayoutOwner(
                    id = id,
                    vinTail = rec["vin"]?.jsonPrimitive?.contentOrNull ?: "",
                    savedAtMs = rec["saved"]?.jsonPrimitive?.longOrNull ?: 0L,
                    cards = (rec["cards"] as? JsonObject)?.size ?: 0,
                )
            }
            .sortedWith(compareByDescending<CardLayoutOwner> { it.savedAtMs })
    }

    @Synchronized
    fun loadRaw(key: String): CardLayout {
        // Takes an already hashed key, such as an id from listOthers, instead of a VIN.
        val rec = readFile()[key] ?: return CardLayout()
        return decode(rec)
    }

    private fun hashKey(vin: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(vin.toByteArray())
        // Each of the 32 digest bytes becomes two hex digits, giving a 64-character key.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private fun decode(rec: JsonObject): CardLayout {
        // Entries that are not objects, or that LiveCardSettings.fromJson rejects, are dropped.
        val cards = (rec["cards"] as? JsonObject)
            ?.mapNotNull { (id, json) -> (json as? JsonObject)?.let { LiveCardSettings.fromJson(it)?.let { s -> id to s } } }
            ?.toMap().orEmpty()
        val order = rec["order"]
            ?.jsonArray
            ?.mapNotNull { it.jsonPrimitive.contentOrNull }
            .orEmpty()
        return CardLayout(cards, order)
    }

    private fun readFile(): Map<String, JsonObject> {
        val p = path ?: return cards
        // Any read or parse failure yields an empty map, and values that are not objects are
        // skipped.
        return runCatching {
            if (!Files.exists(p)) {
                emptyMap()
            } else {
                val raw = Files.readString(p)
                Json.parseToJsonElement(raw).jsonObject.entries
                    .mapNotNull { (k, v) -> (v as? JsonObject)?.let { k to it } }
                    .toMap()
            }
        }.getOrDefault(emptyMap())
    }

    private fun writeFile(map: Map<String, JsonObject>) {
        val p = path
        if (p == null) { cards = LinkedHashMap(map); return }
        val abs = p.toAbsolutePath()
        Files.createDirectories(abs.parent)
        // Writing to a temp file in the same directory and then moving it keeps a partial write
        // from replacing the existing file.
        val tmp = Files.createTempFile(abs.parent, "cards-", ".tmp")
        try {
            Files.writeString(tmp, JsonObject(map).toString())
            Files.move(tmp, abs, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file is gone, so this only cleans up when writing
            // or moving failed.
            Files.deleteIfExists(tmp)
        }
    }
}
