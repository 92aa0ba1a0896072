/*
 * Checks that Tp20Cache stores probe results per ECU key in a JSON file and drops the oldest entry
 * once more than fifty are held.
 */
package com.talvitia.desktop.cache2

import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import org.junit.jupiter.api.io.TempDir

class Tp20CacheTest {
    @Test
    fun keepsTheFiftyLatestEntries(@TempDir dir: Path) {
        val file = dir.resolve("tp20.json")
        val cache = Tp20Cache(file)
        val rpm = Tp20Field(1, 1, PidDecoder.Kind.VALUE, "rpm", 2000.0, null)
        val probe = Tp20ProbeData(listOf(Tp20Group(1, listOf(rpm))), "03G906016FF", "R4 2,0L EDC", MeasureGroup(1, 1), null, 1L)
        val memory = Tp20Memory(probe, listOf(1), emptyMap())
        // Stores 51 entries, ecu0 to ecu50, so exactly one must be dropped.
        for (i in 0..50) cache.store("ecu$i", memory)
        // Counts the top-level keys of the file itself, so the limit is checked on disk and not
        // only in memory.
        assertEquals(50, Json.parseToJsonElement(Files.readString(file)).jsonObject.size)
        assertNull(cache.load("ecu0"))
        assertEquals(memory, cache.load("ecu1"))
    }
}
