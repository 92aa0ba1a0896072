/*
 * Checks the on-disk session formats. DiagnosticLog must write every line encrypted and readable
 * back through Encryptor.decrypt. readLogFile must parse CsvRecorder's header and rows back with
 * the VIN, source, column names and row times.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.crypto.Encryptor
import com.talvitia.desktop.log.TxsdHeaderParser
import com.talvitia.desktop.log.readLogFile
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class SessionFilesTest {
    @Test
    fun diagnosticLogStoresOnlyEncryptedLines(@TempDir dir: Path) {
        val log = DiagnosticLog(directory = dir)
        val path = log.openSession("тест")
        log.write("Проверка UTF-8")
        log.finish("")
        val lines = Files.readAllLines(path)
        // Every stored line, the empty closing message included, is Base64 of nonce + tag at least.
        assertTrue(lines.all { Base64.getDecoder().decode(it).size >= 28 })
        // The first line is the session header and holds the name passed to openSession.
        assertTrue(Encryptor.decrypt(lines.first()).contains("Session: тест"))
        assertTrue(lines.any { Encryptor.decrypt(it).endsWith("[APP] Проверка UTF-8") })
    }

    @Test
    fun csvHeaderIsReadBack(@TempDir dir: Path) {
        val file = dir.resolve("sim.csv")
        var now = 0L
        // The fake clock sets the row times: 0 ns for the first row and 500 000 000 ns for the
        // second, read back as 0.0 and 0.5 seconds.
        CsvRecorder(file, TxsdHeaderParser.buildHeader("WVWZZZ1KZAW000001", "", simulation = true),
            listOf("0C", "0D"), mapOf("0C" to "Обороты", "0D" to "Скорость"), nanoTime = { now }).use { csv ->
            csv.writeRow(mapOf("0C" to 800.0, "0D" to 0.0), setOf("0C", "0D"))
            now = 500_000_000L
            // Missing 0D repeats its last value; 0C is fresh.
            csv.writeRow(mapOf("0C" to 812.25), setOf("0C"))
        }
        val document = runBlocking { readLogFile(file) }
        assertEquals("WVWZZZ1KZAW000001", document.metadata["VIN"])
        assertEquals("SIMULATION", document.metadata["SOURCE"])
        // Columns take their display names from the map, in the order of the PID list.
        assertEquals(listOf("Обороты", "Скорость"), document.columns.map { it.name })
        assertEquals(listOf(0.0, 0.5), document.rows.map { it.time })
    }
}
