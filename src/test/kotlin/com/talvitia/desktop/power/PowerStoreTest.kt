/*
 * Checks that PowerStore keeps run ids, request ids and the active car in its JSON file. A second
 * store on the same path reads that state back.
 */
package com.talvitia.desktop.power

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import org.junit.jupiter.api.io.TempDir

class PowerStoreTest {
    @Test
    fun runIdAndCarSurviveAReload(@TempDir dir: Path) {
        val file = dir.resolve("power").resolve("power.json")
        val store = PowerStore(file)
        val runId = store.runFor("log-1").runId
        store.setRequest("log-1", 42, "VW Golf")
        store.saveCar(PowerCar(id = "car-1", make = "VW", model = "Golf", vin = " wvwzzz1kzaw000001 "))

        val reloaded = PowerStore(file)
        assertEquals(runId, reloaded.runFor("log-1").runId)
        assertEquals(setOf(42), reloaded.requestIds())
        // The VIN was saved padded with spaces and in lower case, so the reload shows it trimmed
        // and upper-cased.
        assertEquals("WVWZZZ1KZAW000001", reloaded.state.value.activeCar?.vin)

        // A retry gets the next ":rN" key, and that key is what the next reload sees.
        val retry = reloaded.resetRun("log-1")
        assertEquals(runId.toKey() + ":r1", retry.toKey())
        assertEquals(retry, PowerStore(file).runFor("log-1").runId)
    }
}
