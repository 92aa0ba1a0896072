/*
 * Writes a non-ASCII and a numeric setting through update. A second SettingsStore on the same file
 * must then load both values unchanged.
 */
package com.talvitia.desktop.settings

import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir

class SettingsStoreTest {
    @Test
    fun secondStoreSeesNonAsciiValues(@TempDir dir: Path) {
        val file = dir.resolve("settings.properties")
        assertTrue(SettingsStore(file).update { it.copy(preferredAdapterName = "Проверка UTF-8", diagnosticRuns = 20) })
        val reloaded = SettingsStore(file).settings.value
        assertEquals("Проверка UTF-8", reloaded.preferredAdapterName)
        assertEquals(20, reloaded.diagnosticRuns)
    }
}
