/*
 * Keeps vehicle details in a JSON file that maps normalized VINs to objects of text fields. Each
 * lookup and each save reads the whole file again, and each save rewrites the whole map. Writes go
 * through a temporary file in the same directory, which is then moved over the target. Both public
 * methods are synchronized on the instance, so calls on one cache never interleave.
 */
package com.talvitia.desktop.dtc

import com.talvitia.desktop.account.JsonUtils
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class CarCache(private val file: Path) {

    // ── Internal helpers ──────────────────────────────────────────────────────

    private fun readStore(): JsonObject { // map of vin -> object with fields
        // A missing path, or a path that is a directory, reads as an empty store.
        if (!Files.isRegularFile(file)) return JsonObject(emptyMap())
        // A read failure becomes an empty string, so it falls through to the same empty-store
        // fallback as unparseable content.
        val content = runCatching { Files.readString(file) }.getOrNull() ?: ""
        return JsonUtils.parseObject(content) ?: JsonObject(emptyMap())
    }

    private fun writeStore(store: JsonObject) {
        Files.createDirectories(file.parent)
        // The temporary file sits beside the target, so the move stays within one directory.
        val tmp = Files.createTempFile(file.parent, ".dtccar-", ".tmp")
        try {
            Files.writeString(tmp, store.toString())
            try {
                // An atomic replace means a reader never sees a half-written file. Where it is
                // unsupported, a plain replacing move is used instead.
                Files.move(tmp, file, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
            } catch (_: AtomicMoveNotSupportedException) {
                Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING)
            }
        } finally {
            // After a successful move the temporary file is gone, so this only cleans up after a
            // failed write or move.
            Files.deleteIfExists(tmp)
        }
    }

    // ── Public API ────────────────────────────────────────────────────────────

    /**
     * Looks up vehicle info for [vin] in the cache (case-insensitive, whitespace-trimmed).
     * Returns an empty [Car] if the VIN is invalid or not found.
     */
    @Synchronized
    fun getCar(vin: String): Car {
        // For example, " 1hgcm82633a004352 " becomes "1HGCM82633A004352", which has 17 characters
        // and passes the pattern.
        val key = vin.trim().uppercase()
        if (!vin_pattern.matches(key)) return Car()
        val vinObj = JsonUtils.getObject(readStore(), key) ?: return Car()
        return Car(
            model = JsonUtils.getString(vinObj, "model") ?: "",
            engine = JsonUtils.getString(vinObj, "engine") ?: "",
            power = JsonUtils.getString(vinObj, "power") ?: "",
            year = JsonUtils.getString(vinObj, "year") ?: "",
            transmission = JsonUtils.getString(vinObj, "transmission") ?: "",
            fuel = JsonUtils.getString(vinObj, "fuel") ?: "",
        )
    }

    /**
     * Saves [car] under [vin]; invalid VINs are ignored.
     */
    @Synchronized
    fun putCar(vin: String, car: Car) {
        val key = vin.trim().uppercase()
        if (!vin_pattern.matches(key)) return

        // Read-modify-write keeps the other VINs' entries, and the entry for this key is replaced
        // as a whole.
        val store = readStore()
        val mutable = store.toMutableMap()

        val carObj = buildJsonObject {
            put("model", car.model)
            put("engine", car.engine)
            put("power", car.power)
            put("year", car.year)
            put("transmission", car.transmission)
            put("fuel", car.fuel)
        }
        mutable[key] = carObj
        writeStore(JsonObject(mutable))
    }

    // ── Data model ────────────────────────────────────────────────────────────

    data class Car(
        val model: String = "",
        val engine: String = "",
        val power: String = "",
        val year: String = "",
        val transmission: String = "",
        val fuel: String = "",
    )

    companion object {
        /**
         * The pattern is checked after uppercasing, so lowercase input is still accepted.
         */
        private val vin_pattern = Regex("^[A-Z0-9]{17}$")
    }
}
