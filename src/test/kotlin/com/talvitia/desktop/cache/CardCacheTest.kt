/*
 * Checks that CardCache persists card layouts per VIN to one JSON file and, after reopening, keeps
 * only the hundred most recently saved vehicles.
 */
package com.talvitia.desktop.cache

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class CardCacheTest {
    @Test
    fun keepsTheHundredMostRecentlySavedVehicles(@TempDir dir: Path) {
        val file = dir.resolve("cards.json")
        val cache = CardCache(file)
        val layout = CardLayout(mapOf("0C" to LiveCardSettings(title = "RPM", collapsed = true)), listOf("0C", "0D"))
        fun vin(n: Int) = "WVWZZZ1KZ%08d".format(n)
        // Fills the cache to its limit with VINs 0 to 99, each a fixed prefix followed by an
        // eight-digit number.
        repeat(100) { cache.save(vin(it), layout) }
        // Saving vehicle 0 again makes vehicle 1 the oldest, so the 101st vehicle evicts it.
        cache.save(vin(0), layout)
        cache.save(vin(100), layout)

        // A new instance reading the same file shows that the eviction reached disk; an evicted
        // VIN loads as an empty CardLayout.
        val reopened = CardCache(file)
        assertEquals(100, reopened.listOthers(null).size)
        assertEquals(CardLayout(), reopened.load(vin(1)))
        assertEquals(layout, reopened.load(vin(0)))
    }
}
