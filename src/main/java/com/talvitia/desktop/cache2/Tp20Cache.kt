/*
 * Saves probe results, selected group numbers and labels as one JSON object file that maps hashed
 * keys to versioned entries. The load and store methods are synchronized on the instance, and each
 * reads the whole file. store rewrites the file through a temp file in the same directory, then
 * moves it over the target. Null keys are ignored, and failed reads or decodes give null.
 */
package com.talvitia.desktop.cache2

import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Local JSON file cache of TP2.0 probe results. Entries are keyed by the
 * SHA-256 hex of the caller's key; once more than [DEFAULT_SIZE] entries are
 * stored, the oldest ones are evicted first.
 */
class Tp20Cache(private val path: Path) {

    @Synchronized
    fun load(key: String?): Tp20Memory? {
        if (key == null) return null
        // Lookup uses the key's SHA-256 hex, so raw keys never appear in the file; an entry that
        // is not an object counts as missing.
        val entry = readEntries()[hashKey(key)] as? JsonObject ?: return null
        // A missing required field, a wrong type or an unknown kind throws inside deserialize, and
        // runCatching turns that into null.
        return runCatching { deserialize(entry) }.getOrNull()
    }

    @Synchronized
    fun store(key: String?, mem: Tp20Memory) {
        if (key == null) return
        // The copy is a LinkedHashMap, so the order of its keys decides eviction.
        val map = LinkedHashMap(readEntries())
        // Removing before reinserting moves an existing key to the end, because a plain assignment
        // would keep its old position.
        map.remove(hashKey(key)) // bump recency
        map[hashKey(key)] = serialize(mem)
        // With a limit of 50, storing a 51st distinct key drops the first key in iteration order;
        // load never reorders entries.
        while (map.size > DEFAULT_SIZE) {
            val oldest = map.keys.first()
            map.remove(oldest)
        }
        Files.createDirectories(path.toAbsolutePath().parent)
        // The temp file sits in the target's directory, so the move stays within one filesystem.
        val tmp = Files.createTempFile(path.toAbsolutePath().parent, "tp20-", ".tmp")
        try {
            Files.writeString(tmp, JsonObject(map).toString())
            Files.move(tmp, path.toAbsolutePath(), StandardCopyOption.REPLACE_EXISTING)
        } finally {
            // After a successful move the temp file is gone, so this only removes it when the
            // write or the move threw.
            Files.deleteIfExists(tmp)
        }
    }

    /**
     * Any read or parse failure, or a top level that is not an object, gives an empty map, so the
     * next store replaces the file.
     */
    private fun readEntries(): Map<String, JsonElement> = runCatching {
        if (!Files.exists(path)) emptyMap() else {
            Json.parseToJsonElement(Files.readString(path)).jsonObject
        }
    }.getOrDefault(emptyMap())

    private fun serialize(mem: Tp20Memory): JsonObject = buildJsonObject {
        put("v", 2) // version
        put("part", mem.probe.ecuPart)
        put("description", mem.probe.ecuDescription)
        put("saved", mem.probe.savedAtMs)
        // rpm and speed are written as two-element [group, field] arrays and left out when null.
        mem.probe.rpm?.let { put("rpm", buildJsonArray { add(it.group); add(it.field) }) }
        mem.probe.speed?.let { put("speed", buildJsonArray { add(it.group); add(it.field) }) }
        put("groups", buildJsonArray {
            for (g in mem.probe.groups) {
                add(buildJsonObject {
                    put("n", g.number)
                    put("fields", buildJsonArray {
                        for (f in g.fields) {
                            add(buildJsonObject {
                                put("i", f.index)
                                put("f", f.formula)
                                put("k", f.kind.name)
                                put("u", f.unit)
                                // A null sample or text is left out rather than written as JSON
                                // null.
                                if (f.sample != null) put("s", f.sample)
                                if (f.text != null) put("t", f.text)
                            })
                        }
                    })
                })
            }
        })
        put("selected", buildJsonArray { for (n in mem.selected) add(n) })
        put("labels", buildJsonObject { for ((k, v) in mem.labels) put(k, v) })
    }

    private fun deserialize(o: JsonObject): Tp20Memory? {
        val version = o["v"]?.jsonPrimitive?.intOrNull
        // Entries with no v, or with another version, decode to null.
        if (version != 2) return null
        val groups = o["groups"]!!.jsonArray.map { el ->
            val go = el.jsonObject
            Tp20Group(
                number = go["n"]!!.jsonPrimitive.int,
                fields = go["fields"]!!.jsonArray.map { fe ->
                    val fo = fe.jsonObject
                    Tp20Field(
                        index = fo["i"]!!.jsonPrimitive.int,
                        formula = fo["f"]!!.jsonPrimitive.int,
                        kind = PidDecoder.Kind.valueOf(fo["k"]!!.jsonPrimitive.content),
                        unit = fo["u"]!!.jsonPrimitive.content,
                        sample = fo["s"]?.jsonPrimitive?.doubleOrNull,
                        text = fo["t"]?.jsonPrimitive?.contentOrNull,
                    )
                },
            )
        }
        // A missing part or description becomes an empty string, and a missing saved value becomes
        // 0.
        val partRaw = o["part"]?.jsonPrimitive?.content ?: ""
        val descRaw = o["description"]?.jsonPrimitive?.content ?: ""
        val probe = Tp20ProbeData(
            groups = groups,
            ecuPart = partRaw,
            ecuDescription = descRaw,
            rpm = readRange(o, "rpm"),
            speed = readRange(o, "speed"),
            savedAtMs = o["saved"]?.jsonPrimitive?.longOrNull ?: 0L,
        )
        val selectedRaw = o["selected"]?.jsonArray
            ?.mapNotNull { it.jsonPrimitive.intOrNull }
            ?: emptyList()
        // Selected numbers with no matching group in the probe are dropped; non-integer items were
        // already skipped.
        val selectedOk = selectedRaw.filter { num -> probe.findGroup(num) != null }
        val labels = o["labels"]?.jsonObject?.mapValues { (_, v) ->
            v.jsonPrimitive.content
        } ?: emptyMap()
        return Tp20Memory(probe, selectedOk, labels)
    }

    private fun readRange(o: JsonObject, key: String): MeasureGroup? {
        val a = o[key]?.jsonArray ?: return null
        // Index 0 is the group and index 1 the field; a shorter array throws, which load turns
        // into null.
        return MeasureGroup(a[0].jsonPrimitive.int, a[1].jsonPrimitive.int)
    }

    private fun hashKey(key: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val raw = digest.digest(key.toByteArray(Charsets.UTF_8))
        // Each of the 32 digest bytes becomes two lowercase hex digits, which gives a 64-character
        // key.
        return raw.joinToString("") { b -> "%02x".format(b) }
    }

    companion object {
        private const val DEFAULT_SIZE = 50
    }
}
