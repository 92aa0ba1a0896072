/*
 * Renders a DTC scan report into an A4 PDF with PDFBox. writeReport loads two TrueType fonts from
 * the classpath, opens a PDDocument, sets its metadata and hands everything to ReportLayout.
 * ReportLayout draws from top to bottom, keeping cursorY as a distance from the page top and
 * turning it into PDF coordinates as pageHeight minus y. Drawing steps either call ensureSpace or
 * check the bottom limit themselves, and newPage closes the current content stream, starts a page
 * and redraws the page header. render closes the last stream and then addFooters reopens every
 * page in append mode, because the total page count is only known once the body is finished.
 */
package com.talvitia.desktop.dtc2

import com.talvitia.desktop.BuildInfo
import com.talvitia.desktop.diagnostics.DtcCatalog
import com.talvitia.desktop.diagnostics.DtcFreezeFrame
import com.talvitia.desktop.diagnostics.FrozenValue
import com.talvitia.desktop.locale.localize
import java.awt.Color
import java.io.InputStream
import java.io.OutputStream
import org.apache.fontbox.ttf.TTFParser
import org.apache.fontbox.ttf.TrueTypeFont
import org.apache.pdfbox.io.RandomAccessReadBuffer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDDocumentInformation
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType0Font
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary

/**
 * Holds no state of its own; each writeReport call builds its own fonts, document and layout.
 */
object ReportWriter {
    /**
     * Builds the whole PDF in memory and writes it to stream. The nested use blocks close both
     * fonts and the document even if rendering throws. The fonts stay open until after save, since
     * PDFBox reads them to embed the used glyph subsets when the document is saved.
     */
    fun writeReport(report: DtcReport, stream: OutputStream) {
        loadFont("/fonts/GoogleSans-Medium.ttf").use { textFont ->
            loadFont("/fonts/Code-Pro-Bold.ttf").use { monoFont ->
                PDDocument().use { document ->
                    document.documentInformation = PDDocumentInformation().apply {
                        title = "ACME DTC - ${report.vin ?: "NO VIN"}"
                        author = BuildInfo.appName
                        creator = "${BuildInfo.appName} ${BuildInfo.appVersion} | ${BuildInfo.website}"
                        subject = "OBD-II diagnostic report"
                    }
                    // The first loaded font goes in as primaryFont and the second as
                    // secondaryFont; inside the layout these become monoFont and headingFont
                    // respectively.
                    ReportLayout(
                        document = document,
                        scanReport = report,
                        primaryFont = textFont,
                        secondaryFont = monoFont,
                    ).render()
                    // save runs after render, so every page and every footer is already in the
                    // document.
                    document.save(stream)
                }
            }
        }
    }

    /**
     * Parses a font resource and closes its input stream as soon as parsing ends. A missing
     * resource makes checkNotNull throw IllegalStateException before any parsing. GSUB
     * substitution is switched off on the parsed font before it is returned.
     */
    private fun loadFont(
        path: String,
    ): TrueTypeFont {
        val font = checkNotNull(ReportWriter::class.java.getResourceAsStream(path)).use { input ->
            TTFParser().parse(RandomAccessReadBuffer(input))
        }
        font.setEnableGsub(false)
        return font
    }

    /**
     * Holds all page state for one render: the current page, its open content stream and cursorY.
     * render is the entry point and is called once from writeReport.
     */
    private class ReportLayout(
        private val document: PDDocument,
        private val scanReport: DtcReport,
        primaryFont: TrueTypeFont,
        secondaryFont: TrueTypeFont,
    ) {
        /**
         * All vertical positions in this class are measured downward from the top edge of an A4
         * page. margin is the left and right inset, so on A4 (about 595.3 points wide)
         * contentWidth is about 511.3.
         */
        private val margin = 42f
        private val contentWidth = PDRectangle.A4.width - margin * 2
        private val pageHeight = PDRectangle.A4.height
        private val accentColor = Color(0x85, 0x03, 0x16)
        private val textColor = Color(0x1E, 0x1E, 0x23)
        private val mutedColor = Color(0x5E, 0x61, 0x6A)
        private val stripeColor = Color(0xF6, 0xF4, 0xF5)
        /**
         * contentLeft is used as an x offset and contentRight as a width, not as two x
         * coordinates. Freeze-frame stripes start at contentLeft and span contentRight points,
         * about 499.3. columnSplit is then about 324.3, and the value column starts at contentLeft
         * + columnSplit + 12.
         */
        private val contentLeft = margin + 12f
        private val contentRight = contentWidth - 12f
        private val columnSplit = contentRight - 175f
        private val smallFontSize = 8f
        private val lineSpacing = 11f
        /**
         * Equals the sum of the advances made by drawEntryHeader (22 + 18 + 17); measureEntry
         * relies on this to predict header height.
         */
        private val headerHeight = 57f
        /**
         * The primaryFont is embedded as monoFont and used for body text and for every width
         * measurement in wrapText; secondaryFont becomes headingFont. Both embed only the glyph
         * subset that is used.
         */
        private val monoFont = PDType0Font.load(document, primaryFont, true)
        private val headingFont = PDType0Font.load(document, secondaryFont, true)
        /**
         * Loaded once per layout and reused on every page header; openResource throws if the image
         * resource is missing.
         */
        private val logo = PDImageXObject.createFromByteArray(
            document,
            openResource("/report-logo.png").use(InputStream::readBytes),
            "ACME",
        )
        /**
         * Set by newPage and by addFooters. Every draw call writes to contentStream, so newPage
         * must run before any drawing.
         */
        lateinit var currentPage: PDPage
        lateinit var contentStream: PDPageContentStream
        /**
         * Points from the top of the page; each draw helper advances it by the space it used.
         */
        private var cursorY = 0f


        fun render() {
            newPage()
            if (scanReport.demo) {
                drawHeading(localize("ДЕМОНСТРАЦИОННЫЕ ДАННЫЕ · ИМИТАЦИЯ", "DEMO DATA · SIMULATION"), accentColor)
            }
            drawTables()
            // codes.first() throws when the report has no codes, so a report must carry at least
            // one code.
            val mainCode = scanReport.codes.first()
            val codeDetails = DtcCatalog.describe(mainCode)
            // The reservation below adds 30 for drawSection's own advance (15 + 7 + 8), then the
            // first info block with its 8 point gap, then the first freeze-frame header plus its
            // first row.
            val firstFrame = scanReport.findFreezeFrames(mainCode).firstOrNull()
            // Keep the section title together with the first code block
            ensureSpace(30f + measureInfoBlock(codeDetails) + 8f + (firstFrame?.let(::measureEntry) ?: 0f))
            drawSection(localize("ОБНАРУЖЕННЫЕ КОДЫ", "CODES FOUND"))
            scanReport.codes.forEach { dtcCode ->
                val freezeFrames = scanReport.findFreezeFrames(dtcCode)
                // Passing the first frame's height into drawInfoBlock makes it break the page
                // before the grey block when the block and the start of its first frame would not
                // fit together; a code with no frames passes 0.
                val firstFreezeHeight = freezeFrames.firstOrNull()?.let(::measureEntry) ?: 0f
                drawInfoBlock(dtcCode, DtcCatalog.describe(dtcCode), firstFreezeHeight)
                freezeFrames.forEach { frame -> drawEntry(dtcCode, frame) }
                // ECU lines are indented 12 points and wrapped 24 points narrower than the content
                // area, and drawParagraph breaks pages line by line.
                scanReport.buildEcuLines(dtcCode).forEach { line ->
                    drawParagraph(line, contentLeft + 12f, contentRight - 24f, smallFontSize, mutedColor, lineSpacing)
                }
            }
            // A report-level freeze-frame notice is printed once after all codes, and only when it
            // is non-null.
            scanReport.freezeData.notice?.let { note ->
                drawParagraph(
                    localize("Стоп-кадры: $note", "Freeze frames: $note"),
                    margin,
                    contentWidth,
                    8f,
                    mutedColor,
                    12f
                )
            }

            // The disclaimer uses 7 point text on 9 point lines. The same values drive both the
            // reservation and drawParagraph, so the line counts match.
            val vinFontSize = 7f
            val vinLineHeight = 9f
            // Reserves room for the whole scope block: 21 points of fixed advance (10 + 6 + 5)
            // plus 9 points per wrapped disclaimer line. For example, 4 lines need 57 points, so
            // the heading and the text start on the same page.
            ensureSpace(21f + DtcReport.disclaimer.wrapText(contentWidth, vinFontSize).size * vinLineHeight)
            cursorY += 10f
            drawWrappedText(
                localize("ОБЛАСТЬ ПРОВЕРКИ", "SCOPE OF THE CHECK"),
                margin,
                cursorY,
                8f,
                accentColor,
                headingFont
            )
            cursorY += 6f
            drawLine(cursorY)
            cursorY += 5f
            drawParagraph(
                DtcReport.disclaimer,
                margin,
                contentWidth,
                vinFontSize,
                mutedColor,
                vinLineHeight
            )
            // The last page's stream is closed here because addFooters opens new append streams on
            // every page.
            contentStream.close()
            addFooters()
        }

        /**
         * Starts a new A4 page and draws its header. Closing the previous stream first finishes
         * the content of the prior page.
         */
        fun newPage() {
            if (::contentStream.isInitialized) contentStream.close()
            currentPage = PDPage(PDRectangle.A4)
            document.addPage(currentPage)
            contentStream = PDPageContentStream(document, currentPage)
            val logoWidth = 183f
            // Keeps the logo's aspect ratio; for example, a 400×100 image is drawn at 183 × 45.75.
            val logoHeight = logoWidth * logo.height / logo.width
            val top = 38f
            contentStream.drawImage(logo, margin, pageHeight - top - logoHeight, logoWidth, logoHeight)
            val title = localize("ОТЧЁТ О ДИАГНОСТИКЕ", "DIAGNOSTIC REPORT")
            val titleSize = 14f
            val titleWidth = headingFont.getStringWidth(title) / 1000f * titleSize
            // getStringWidth returns units per 1000 of the font size, so dividing by 1000 and
            // multiplying by the size gives points. The block is right-aligned to the wider of the
            // title and the date.
            val dateWidth = monoFont.getStringWidth(scanReport.formatCreatedAt()) / 1000f * 8f
            val blockX = margin + contentWidth - maxOf(titleWidth, dateWidth)
            val titleHeight = headingFont.fontDescriptor.capHeight / 1000f * titleSize
            val textGap = 18f
            // Block height runs from the title cap height through the 18 point gap to the date's
            // descent. Descent is negative in the font descriptor, hence the sign flip.
            val textHeight = titleHeight + textGap + -monoFont.fontDescriptor.descent / 1000f * 8f
            // Vertically center the title block against the logo
            val titleY = top + (logoHeight - textHeight) / 2 + titleHeight
            drawWrappedText(title, blockX, titleY, titleSize, accentColor, headingFont)
            drawWrappedText(scanReport.formatCreatedAt(), blockX, titleY + textGap, 8f, mutedColor)
            // Header rule 94 points from the top, below the logo and title.
            drawLine(94f, accentColor, 1.5f)
            // numberOfPages already includes the page just added, so 1 means this is the first
            // page. Later pages get a VIN continuation line at 110, and their body starts lower,
            // at 124.
            if (document.numberOfPages > 1) {
                val vinRu = scanReport.vin ?: "Не получен"
                val vinEn = scanReport.vin ?: "Not received"
                val demoLabel = if (scanReport.demo) localize(" · ИМИТАЦИЯ", " · SIMULATION") else ""
                drawWrappedText(
                    localize(
                        "VIN: $vinRu · продолжение",
                        "VIN: $vinEn · continued",
                    ) + demoLabel,
                    margin,
                    110f,
                    8f,
                    mutedColor,
                )
            }
            cursorY = if (document.numberOfPages == 1) 110f else 124f
        }

        /**
         * The body may reach down to 65 points above the bottom edge, about 777 points from the
         * top on A4; any block that would cross that limit starts a new page.
         */
        fun ensureSpace(height: Float) {
            if (cursorY + height > pageHeight - 65f) newPage()
        }

        /**
         * Draws a single line with its baseline y points below the top edge. It does not wrap, so
         * callers pass lines already split by wrapText; characters the given font cannot encode
         * become '?' first.
         */
        fun drawWrappedText(
            text: String,
            x: Float,
            y: Float,
            fontSize: Float,
            color: Color,
            font: PDType0Font = monoFont,
        ) {
            contentStream.beginText()
            contentStream.setFont(font, fontSize)
            contentStream.setNonStrokingColor(color)
            contentStream.newLineAtOffset(x, pageHeight - y)
            contentStream.showText(encodeText(text, font))
            contentStream.endText()
        }

        // Replaces control characters with spaces and glyphs the font cannot encode with '?'
        fun encodeText(text: String, font: PDType0Font = monoFont): String {
            val result = StringBuilder()
            // Works on code points, so a character outside the BMP is tested as one unit. encode
            // is called only to see whether it throws, and its result is discarded.
            text.codePoints().forEach { codePoint ->
                val character = String(Character.toChars(codePoint))
                when {
                    codePoint < 32 || codePoint == 127 -> result.append(' ')
                    else -> result.append(
                        runCatching {
                            font.encode(character)
                            character
                        }.getOrDefault("?")
                    )
                }
            }
            return result.toString()
        }

        /**
         * Greedy wrapper that measures every candidate with monoFont, whichever font later draws
         * it. On overflow it breaks at the last space and carries the text after that space onto
         * the next line; with no space past index 0 it breaks before the current character. If ten
         * equal-width characters fit, "hello worldwide" yields "hello" then "worldwide". It always
         * returns at least one entry, an empty string for blank input.
         */
        fun String.wrapText(width: Float, fontSize: Float): List<String> {
            val lines = mutableListOf<String>()
            var line = ""
            encodeText(this).forEach { char ->
                val candidate = line + char
                if (monoFont.getStringWidth(candidate) / 1000 * fontSize > width && line.isNotEmpty()) {
                    val split = line.lastIndexOf(' ')
                    if (split > 0) {
                        lines.add(line.substring(0, split))
                        line = line.substring(split + 1) + char
                    } else {
                        lines.add(line)
                        line = char.toString()
                    }
                } else {
                    line = candidate
                }
            }
            // Trailing spaces are trimmed only from the last line; a final line made only of
            // spaces is dropped.
            if (line.isNotBlank()) lines.add(line.trimEnd())
            return lines.ifEmpty { listOf("") }
        }

        /**
         * Strokes a horizontal rule at y from the top; the defaults draw a thin light-grey line
         * across the full content width.
         */
        fun drawLine(
            y: Float,
            color: Color = Color(220, 220, 225),
            lineWidth: Float = 0.5f,
            x: Float = margin,
            length: Float = contentWidth,
        ) {
            contentStream.setStrokingColor(color)
            contentStream.setLineWidth(lineWidth)
            contentStream.moveTo(x, pageHeight - y)
            contentStream.lineTo(x + length, pageHeight - y)
            contentStream.stroke()
        }

        /**
         * Reserves 54 points, advances 30 in total, and so leaves at least 24 points below the
         * rule on the same page.
         */
        fun drawSection(title: String) {
            ensureSpace(54f)
            cursorY += 15f
            drawWrappedText(title, margin, cursorY, 10f, accentColor, headingFont)
            cursorY += 7f
            drawLine(cursorY)
            cursorY += 8f
        }

        /**
         * Draws a 9 point line in the body font and advances 28 points; ensureSpace(30) keeps it
         * off the page bottom.
         */
        fun drawHeading(title: String, color: Color) {
            ensureSpace(30f)
            drawWrappedText(title, margin, cursorY + 12f, 9f, color)
            cursorY += 28f
        }

        /**
         * Advances cursorY by exactly headerHeight (22 + 18 + 17 = 57). The second line prints
         * frame.ecu.ecu in hexadecimal via %X and appends the read time only when readAt is
         * non-null. continued adds a suffix when a frame resumes on a new page.
         */
        private fun drawEntryHeader(code: String, frame: DtcFreezeFrame, continued: Boolean) {
            drawWrappedText(
                localize(
                    "$code · СТОП-КАДР ${frame.frame}",
                    "$code · FREEZE FRAME ${frame.frame}",
                ) + if (continued) localize(" · ПРОДОЛЖЕНИЕ", " · CONTINUED") else "",
                contentLeft + 12f,
                cursorY + 15f,
                9f,
                accentColor,
                headingFont,
            )
            cursorY += 22f
            drawWrappedText(
                "${String.format(localize("ЭБУ %X", "ECU %X"), frame.ecu.ecu)}${frame.readAt?.let { localize(" · Считан: ${formatTimestamp(it)}", " · Read: ${formatTimestamp(it)}") } ?: ""}",
                contentLeft + 12f,
                cursorY + 9f,
                8f,
                mutedColor,
            )
            cursorY += 18f
            drawWrappedText(localize("Параметр", "Parameter"), contentLeft + 12f, cursorY + 10f, 8f, mutedColor)
            drawWrappedText(localize("Сохранённое значение", "Stored value"), contentLeft + columnSplit + 12f, cursorY + 10f, 8f, mutedColor)
            cursorY += 17f
            drawLine(cursorY, x = contentLeft, length = contentRight)
        }

        /**
         * Wraps the text and draws it line by line, checking space before each line, so a long
         * paragraph splits across pages instead of moving whole. Each baseline sits fontSize below
         * the top of its line.
         */
        fun drawParagraph(
            text: String,
            x: Float,
            width: Float,
            fontSize: Float,
            color: Color,
            lineHeight: Float,
        ) {
            text.wrapText(width, fontSize).forEach { line ->
                ensureSpace(lineHeight)
                drawWrappedText(line, x, cursorY + fontSize, fontSize, color)
                cursorY += lineHeight
            }
        }

        /**
         * Grey block with a 12 point title and 14 point body lines: 39 points plus 14 per line, so
         * two body lines make 67. It reserves its own height, an 8 point gap and followingHeight
         * together.
         */
        fun drawInfoBlock(title: String, body: String, followingHeight: Float) {
            val lines = body.wrapText(contentWidth - 24f, 10f)
            val height = 39f + lines.size * 14f
            ensureSpace(height + 8f + followingHeight)
            contentStream.setNonStrokingColor(stripeColor)
            contentStream.addRect(margin, pageHeight - cursorY - height, contentWidth, height)
            contentStream.fill()
            drawWrappedText(title, margin + 12f, cursorY + 18f, 12f, accentColor, headingFont)
            lines.forEachIndexed { index, line -> drawWrappedText(line, margin + 12f, cursorY + 36f + index * 14f, 10f, textColor) }
            cursorY += height + 8f
        }

        /**
         * Must stay in step with the height formula and wrap width in drawInfoBlock, since render
         * uses it to reserve space before drawing.
         */
        fun measureInfoBlock(body: String): Float = 39f + body.wrapText(contentWidth - 24f, 10f).size * 14f

        /**
         * Lays out the vehicle summary and the check result side by side, each column half of
         * contentWidth minus a 16 point gap. Rows are taken from the front of both lists, so each
         * pass draws what fits on the current page. The loop then goes on to a new page with
         * continued set.
         */
        fun drawTables() {
            val gap = 16f
            val width = (contentWidth - gap) / 2
            val leftRows = buildInfoRows(width, scanReport.buildSummary())
            val rightRows = buildInfoRows(width, scanReport.buildCheckResult().map { it.first to listOf(it.second) }, true)
            var continued = false
            while (leftRows.isNotEmpty() || rightRows.isNotEmpty()) {
                ensureSpace(100f)
                // Subtracts 34 for the title and padding that drawTable adds on top of the row
                // heights.
                val availableHeight = pageHeight - 65f - cursorY - 34f
                val leftBlock = takeRowsThatFit(availableHeight, leftRows)
                val rightBlock = takeRowsThatFit(availableHeight, rightRows)
                // When neither column's first row fits the remaining height, a fresh page is
                // tried.
                if (leftBlock.isEmpty() && rightBlock.isEmpty()) {
                    newPage()
                    continue
                }
                // Both tables share the taller column's height so their backgrounds line up; rows
                // of 19.5 and 42.5 against a single 19.5 give 62 + 34 = 96.
                val height = maxOf(leftBlock.sumOf { it.height.toDouble() }, rightBlock.sumOf { it.height.toDouble() }).toFloat() + 34f
                drawTable(height, width, continued, margin, if (continued) localize("АВТОМОБИЛЬ · ПРОДОЛЖЕНИЕ", "VEHICLE · CONTINUED") else localize("АВТОМОБИЛЬ", "VEHICLE"), leftBlock)
                drawTable(height, width, continued, margin + width + gap, localize("РЕЗУЛЬТАТ ПРОВЕРКИ", "CHECK RESULT"), rightBlock)
                cursorY += height + 9f
                if (leftRows.isNotEmpty() || rightRows.isNotEmpty()) {
                    newPage()
                    continued = true
                }
            }
        }

        /**
         * Turns label/value pairs into table rows. Each value is wrapped for the value column and
         * split into chunks of at most 36 lines, one row per chunk. Only the first chunk of the
         * first value keeps the label, and labels are wrapped to 84 points. warning is set only
         * for the read-result row of the right table when the report is not complete.
         */
        private fun buildInfoRows(
            width: Float,
            source: List<Pair<String, List<String>>>,
            includeFailureRule: Boolean = false,
        ): MutableList<InfoRow> {
            val rows = mutableListOf<InfoRow>()
            source.forEach { (label, values) ->
                values.forEachIndexed { index, value ->
                    value.wrapText(width - 111f, 8.7f).chunked(36).forEachIndexed { chunkIndex, chunk ->
                        val displayLabel = when {
                            chunkIndex != 0 || index != 0 -> ""
                            label == localize("Уникальных кодов DTC", "Unique DTC codes") -> localize("Кодов DTC", "DTC codes")
                            else -> label
                        }
                        rows += InfoRow(
                            displayLabel.wrapText(84f, 8f),
                            chunk,
                            includeFailureRule &&
                                label == localize("Результат чтения", "Read result") &&
                                !scanReport.complete
                        )
                    }
                }
            }
            return rows
        }

        // Moves rows from the head of the list while they still fit into the given height
        private fun takeRowsThatFit(maxHeight: Float, rows: MutableList<InfoRow>): List<InfoRow> {
            val block = mutableListOf<InfoRow>()
            var height = 0f
            // Stops at the first row that does not fit, even if a later, shorter row would, so row
            // order is kept. Rows taken here are removed from the caller's list.
            while (rows.isNotEmpty() && height + rows.first().height <= maxHeight) {
                height += rows.first().height
                block += rows.removeAt(0)
            }
            return block
        }

        /**
         * Draws nothing for an empty row list. When the shared height exceeds 220 points, the
         * background is sized to this table's own rows plus 34 instead.
         */
        private fun drawTable(
            height: Float,
            width: Float,
            continued: Boolean,
            x: Float,
            title: String,
            rows: List<InfoRow>,
        ) {
            if (rows.isEmpty()) return
            val drawHeight = if (height > 220f + 0f) rows.sumOf { it.height.toDouble() }.toFloat() + 34f else height
            contentStream.setNonStrokingColor(stripeColor)
            contentStream.addRect(x, pageHeight - cursorY - drawHeight, width, drawHeight)
            contentStream.fill()
            drawWrappedText(title, x + 10f, cursorY + 18f, 10f, accentColor, headingFont)
            var rowY = cursorY + 29f
            rows.forEachIndexed { rowIndex, row ->
                val rowLabel = if (rowIndex == 0 && continued && row.label.all { it.isBlank() })
                    listOf(localize("CALID (прод.)", "CALID (cont.)"))
                else
                    row.label
                rowLabel.forEachIndexed { lineIndex, line ->
                    drawWrappedText(line, x + 10f, rowY + 9f + lineIndex * 11.5f, 8f, mutedColor)
                }
                row.values.forEachIndexed { lineIndex, line ->
                    drawWrappedText(
                        line,
                        x + 101f,
                        rowY + 9f + lineIndex * 11.5f,
                        8.7f,
                        if (row.warning) accentColor else textColor,
                    )
                }
                rowY += row.height
            }
        }

        /**
         * Height is the larger of the label and value line counts at 11.5 points each, plus 8
         * points padding; one label line beside three value lines gives 42.5.
         */
        data class InfoRow(val label: List<String>, val values: List<String>, val warning: Boolean) {
            val height: Float
                get() = maxOf(label.size, values.size) * 11.5f + 8f
        }

        /**
         * Predicts the height needed up to and including the first value row: 57 for the header
         * plus the first row, or just 57 for a frame with no values.
         */
        fun measureEntry(frame: DtcFreezeFrame): Float {
            val firstValueHeight = frame.ecu.values.firstOrNull()?.let(::measureRow) ?: 0f

            return headerHeight + firstValueHeight
        }

        /**
         * Keeps the header with its first row, then checks each row against the bottom limit. When
         * a row would cross it, the header is repeated on the new page marked as continued. Every
         * other row, starting with the first, gets a stripe.
         */
        fun drawEntry(code: String, frame: DtcFreezeFrame) {
            ensureSpace(measureEntry(frame))
            drawEntryHeader(code, frame, false)
            frame.ecu.values.forEachIndexed { index, value ->
                val rowHeight = measureRow(value)
                if (cursorY + rowHeight > pageHeight - 65f) {
                    newPage()
                    drawEntryHeader(code, frame, true)
                }
                if (index % 2 == 0) {
                    contentStream.setNonStrokingColor(stripeColor)
                    contentStream.addRect(contentLeft, pageHeight - cursorY - rowHeight, contentRight, rowHeight)
                    contentStream.fill()
                }
                value.name.wrapText(columnSplit - 24f, smallFontSize).forEachIndexed { lineIndex, line ->
                    drawWrappedText(line, contentLeft + 12f, cursorY + 12f + lineIndex * lineSpacing, smallFontSize, textColor)
                }
                formatValue(value).wrapText(151f, smallFontSize).forEachIndexed { lineIndex, line ->
                    drawWrappedText(line, contentLeft + columnSplit + 12f, cursorY + 12f + lineIndex * lineSpacing, smallFontSize, textColor)
                }
                cursorY += rowHeight
            }
            // Incomplete frames get a note that prefers the frame's own notice, then the
            // report-level notice, then a default text.
            if (!frame.ecu.complete) {
                val noteRu = frame.ecu.notice ?: scanReport.freezeData.notice ?: "чтение не завершено"
                val noteEn = frame.ecu.notice ?: scanReport.freezeData.notice ?: "reading not finished"
                drawParagraph(localize("Частичные данные: $noteRu", "Partial data: $noteEn"), contentLeft + 12f, contentRight - 24f, smallFontSize, mutedColor, lineSpacing)
            }
            // Leaves 10 points between consecutive frames.
            cursorY += 10f
        }

        /**
         * Uses the same wrap widths and font size as drawEntry, so predicted and drawn heights
         * match: 11 points per line plus 8, so 2 name lines and 1 value line give 30.
         */
        fun measureRow(value: FrozenValue): Float =
            maxOf(
                value.name.wrapText(columnSplit - 24f, smallFontSize).size,
                formatValue(value).wrapText(151f, smallFontSize).size,
            ) * lineSpacing + 8f

        /**
         * Runs after every body page exists, so the total count is final. Each page gets a new
         * stream in append mode with compression and a reset graphics state, so the footer is
         * drawn on top of the body without inheriting its colors or transforms. The footer text
         * sits 31 points above the bottom edge and its rule 47 points above it.
         */
        fun addFooters() {
            val totalPages = document.numberOfPages
            document.pages.forEachIndexed { index, page ->
                currentPage = page
                contentStream = PDPageContentStream(document, page, PDPageContentStream.AppendMode.APPEND, true, true)
                drawLine(pageHeight - 47f)
                drawWrappedText("${BuildInfo.appName} · ${BuildInfo.appVersion}", margin, pageHeight - 31f, 8f, mutedColor)
                drawWrappedText(BuildInfo.website, margin + 180f, pageHeight - 31f, 8f, accentColor)
                drawWrappedText("${index + 1} / $totalPages", margin + contentWidth - 37f, pageHeight - 31f, 8f, mutedColor)

                // Clickable area over the website text in the footer
                val annotation = PDAnnotationLink()
                // Annotation rectangles use PDF coordinates from the bottom-left. This box spans
                // 27 to 41 points above the bottom, covers the footer text whose baseline is at
                // 31, and starts where the website text is drawn.
                annotation.rectangle = PDRectangle(margin + 180f, 27f, 170f, 14f)

                val br = PDBorderStyleDictionary()
                // A zero-width border keeps the link area invisible.
                br.width = 0f
                annotation.borderStyle = br

                val action = PDActionURI()
                action.uri = BuildInfo.website

                annotation.action = action
                page.annotations.add(annotation)

                contentStream.close()
            }
        }

        /**
         * Like loadFont, fails at once with an IllegalStateException naming the path when a
         * resource is absent.
         */
        fun openResource(path: String): InputStream =
            checkNotNull(ReportWriter::class.java.getResourceAsStream(path)) {
                "Missing report resource: $path"
            }
    }
}
