/*
 * Checks readLogFile on two kinds of CSV. The first is a standard export with a metadata comment
 * line and quoted column titles. The second is a power-run file written by PowerRunLogger, which
 * is recognised from its header and gets fixed PID channels.
 */
package com.talvitia.desktop.log

import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.power.PowerRunLogger
import com.talvitia.desktop.power.ReportFiles
import java.nio.file.Files
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class LogReaderTest {
    @Test
    fun standardCsvKeepsGoodRowsAndWarnsAboutABadOne(@TempDir dir: Path) = runBlocking {
        // English is set because the warning text is compared word for word.
        LanguageManager.setLanguage(Language.EN)
        val file = dir.resolve("txsd_20260102_030405_3f2a9c10.csv")
        // One file holds a BOM before the metadata line, a blank field, a short row and normal
        // rows.
        Files.writeString(
            file,
            "\uFEFF# TXSD Desktop;VIN=WVWZZZ1KZAW000001;CALID=TEST123\n" +
                "timestamp_s,\"Engine speed (rpm)\",\"Vehicle speed (km/h)\"\n" +
                "0.00,800,0\n0.10,820,\n0.20,830\n0.30,840,5\n",
        )
        val doc = readLogFile(file)
        assertEquals("WVWZZZ1KZAW000001", doc.metadata["VIN"])
        assertEquals(listOf("rpm", "km/h"), doc.columns.map { it.unit })
        // The 0.20 row has only two fields and is dropped; the row at 0.10 with a blank speed is
        // kept.
        assertEquals(listOf(0.0, 0.1, 0.3), doc.rows.map { it.time })
        // An empty field reads as NaN.
        assertTrue(doc.rows[1].values[1].isNaN())
        // The row after the skipped one starts a new graph segment.
        assertEquals(listOf(false, false, true), doc.rows.map { it.breakBefore })
        assertEquals(listOf("Line 5: expected 3 fields, got 2"), doc.warnings)
    }

    @Test
    fun powerCsvFromTheRunLoggerReadsWithItsFixedChannels(@TempDir dir: Path) = runBlocking {
        val file = dir.resolve("TXSD_DESKTOP_2026-01-02_03-04-05.csv")
        // Clock reads in nanoseconds; the second sample lands 0.1 s after the first.
        val clock = ArrayDeque(listOf(0L, 0L, 100_000_000L))
        PowerRunLogger(file, ReportFiles.formatHeader("1.2.0", "WVWZZZ1KZAW000001", "03C906056AB"), { clock.removeFirst() })
            .use { it.recordSample(1500.0, 40.0); it.recordSample(1600.0, 41.4) }
        val doc = readLogFile(file)
        assertEquals("POWER", doc.metadata["FORMAT"])
        assertEquals("03C906056AB", doc.metadata["CALID"])
        // The engine speed and vehicle speed columns map to PIDs 0C and 0D; the third column has
        // no PID.
        assertEquals(listOf("0C", "0D", null), doc.columns.map { it.pid })
        // 41.4 reads back as 41.0, so the speed column loses its fraction when written.
        assertEquals(listOf(1600.0, 41.0), doc.rows[1].values.take(2))
        // The third column holds no value in these rows and reads as NaN.
        assertTrue(doc.rows[1].values[2].isNaN())
        assertEquals(emptyList(), doc.warnings)
    }
}
