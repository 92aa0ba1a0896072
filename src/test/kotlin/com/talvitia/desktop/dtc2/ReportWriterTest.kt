/*
 * Builds a DtcReport for one VIN with the same code both stored and pending, then checks the plain
 * text from buildReportText and the PDF from ReportWriter. The PDF is read back with PDFBox to
 * check its page count, its creator metadata and its extracted text.
 */
package com.talvitia.desktop.dtc2

import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.session.DtcItem
import java.io.ByteArrayOutputStream
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper

class ReportWriterTest {
    @Test
    fun reportTextAndPdfCarryTheScanAndTheAppName() {
        // Russian is set first because the labels matched below, such as версия and АВТОМОБИЛЬ,
        // come from the current language.
        LanguageManager.setLanguage(Language.RU)
        val report = DtcReport(
            vin = "WVWZZZ1KZAW000001",
            calibrationIds = listOf("03C906056AB"),
            protocol = "ISO 15765-4 CAN",
            voltage = 12.46,
            parameterCount = 24,
            items = listOf(DtcItem("P0171", "stored", 0x7E8), DtcItem("P0171", "pending", 0x7E8)),
            modeStatuses = emptyMap(),
            demo = false,
        )
        val text = report.buildReportText()
        // The text opens with the app name and version on its first line and closes with the
        // disclaimer.
        assertTrue(text.startsWith("${BuildInfo.appName} · версия ${BuildInfo.appVersion}\n"))
        assertTrue("P0171 — " in text)
        assertTrue(text.endsWith(DtcReport.disclaimer))

        val pdf = ByteArrayOutputStream().also { ReportWriter.writeReport(report, it) }.toByteArray()
        Loader.loadPDF(pdf).use { document ->
            assertEquals(1, document.numberOfPages)
            assertTrue(BuildInfo.appName in document.documentInformation.creator)
            assertTrue(BuildInfo.appVersion in document.documentInformation.creator)
            val page = PDFTextStripper().getText(document)
            // The voltage 12.46 appears rounded to one decimal, as 12.5 V.
            assertTrue("АВТОМОБИЛЬ" in page && "12.5 V" in page && "Кодов DTC" in page, page)
        }
    }
}
