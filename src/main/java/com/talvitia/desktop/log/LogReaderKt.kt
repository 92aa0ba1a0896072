/*
 * Loads a CSV recording log into a LogDocument of columns, rows, metadata and warnings, and turns
 * one column of those rows into plot segments. readLogFile reads the file line by line. It
 * collects metadata from an optional report header line and from '#' lines, and joins physical
 * lines until parseCsvLine reports closed quotes. The first accepted record is the header, and
 * each later record becomes a LogRow with numeric values, an optional observed-field set and a
 * break flag. Rejected records add capped warnings and mark the next good row as a break.
 * buildSegments reads those times, values, observed sets and break flags to build min-max bucketed
 * polylines for one column inside a time window.
 */
package com.talvitia.desktop.log

import com.talvitia.desktop.diagnostics.ValueKind
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.power.ReportFiles
import com.talvitia.desktop.session.ParameterCatalog
import java.math.BigInteger
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/** Разбирает одну CSV-запись. Возвращает null, если кавычка не закрыта; бросает при некорректных кавычках. */
fun parseCsvLine(line: String): List<String>? {
    // Example: `"a""b",c` gives ["a\"b", "c"], `"ab` gives null, and `a"b` throws.
    val result = mutableListOf<String>()
    val field = StringBuilder()
    var inQuotes = false
    // Set right after a closing quote; any character except a comma then throws, so `"a"b` is
    // rejected.
    var justClosed = false
    var i = 0
    while (i < line.length) {
        val c = line[i]
        when {
            // Inside quotes a doubled quote is an escaped quote, and i++ skips its second half.
            inQuotes && c == '"' ->
                if (i + 1 < line.length && line[i + 1] == '"') { field.append('"'); i++ }
                else { inQuotes = false; justClosed = true }
            inQuotes -> field.append(c)
            c == ',' -> { result.add(field.toString()); field.setLength(0); justClosed = false }
            // An opening quote counts only at the start of an empty field that was not just
            // closed.
            c == '"' && field.isEmpty() && !justClosed -> inQuotes = true
            // error() throws IllegalStateException, which readLogFile turns into a warning for the
            // record.
            c == '"' || justClosed -> error(localize("Некорректные кавычки CSV", "Invalid CSV quotes"))
            else -> field.append(c)
        }
        i++
    }
    // Null means the record continues on the next physical line.
    if (inQuotes) return null
    // The last field is always added, so "" yields [""] and "a," yields ["a", ""].
    result.add(field.toString())
    return result
}

suspend fun readLogFile(path: Path): LogDocument {
    // 134,217,728 bytes is 128 × 1024 × 1024. Like every require here, this throws
    // IllegalArgumentException, which nothing in this function catches, so the whole read fails.
    require(Files.size(path) <= 134_217_728L) {
        localize("Файл превышает лимит просмотра 128 МБ.",
            "The file exceeds the 128 MB viewing limit.")
    }
    val rows = mutableListOf<LogRow>()
    val warnings = mutableListOf<String>()
    val metadata = linkedMapOf<String, String>()
    var warningCount = 0
    // Every warning is counted, but only the first 20 texts are kept; the rest are summarised
    // after reading.
    fun warn(line: Int, message: String) {
        warningCount++
        if (warnings.size < 20) warnings += localize("Строка $line: $message", "Line $line: $message")
    }
    val coroutine = coroutineContext
    var timeScale = 1.0
    var header: List<String>? = null
    // Set when a record is rejected. The next accepted row gets breakBefore so the graph is not
    // joined across the gap, and the flag is then cleared.
    var skipUntilTimestamp = false
    var previousTime = Double.NEGATIVE_INFINITY
    var standardHeader = false
    var sparseFormat = false
    // When true, a row's observed set is the set of its non-blank value cells.
    var currentSampleMask = false
    var cellCount = 0L
    var physicalLine = 0
    Files.newBufferedReader(path, Charsets.UTF_8).use { reader ->
        while (true) {
            coroutine.ensureActive()
            val firstLine = reader.readLine() ?: break
            var accumulated = firstLine
            physicalLine++
            if (physicalLine == 1) accumulated = accumulated.removePrefix("\uFEFF")
            val startLine = physicalLine
            if (header == null && startLine == 1) {
                val meta = ReportFiles.parseHeader(firstLine.removePrefix("\uFEFF"))
                if (meta != null) {
                    metadata["FORMAT"] = "POWER"
                    metadata["VERSION"] = meta.version
                    if (meta.vin != "unknown") metadata["VIN"] = meta.vin
                    if (meta.calid != "unknown") metadata["CALID"] = meta.calid
                    continue
                }
            }
            // Only '#' lines before the header are metadata. For example,
            // "#X;CSV_SCHEMA=3;SPARSE_SAMPLES=1" drops the first token and stores two keys; later
            // duplicates overwrite earlier ones.
            if (header == null && accumulated.startsWith("#")) {
                if (TxsdHeaderParser.isStandardHeader(accumulated)) standardHeader = true
                if (TxsdHeaderParser.isSimulation(accumulated)) metadata["SOURCE"] = "SIMULATION"
                for (token in accumulated.split(';').drop(1)) {
                    val separator = token.indexOf('=')
                    // separator > 0 skips tokens with no '=' or with an empty key; the value may
                    // itself contain '='.
                    if (separator > 0) metadata[token.substring(0, separator)] = token.substring(separator + 1)
                }
                continue
            }
            if (accumulated.isBlank()) continue
            val cells = try {
                var parsed: List<String>?
                while (true) {
                    coroutine.ensureActive()
                    require(accumulated.length <= 1_048_576) { localize("Слишком длинная запись CSV", "CSV record too long") }
                    parsed = parseCsvLine(accumulated)
                    if (parsed != null) break
                    val next = reader.readLine() ?: break
                    physicalLine++
                    accumulated += '\n' + next
                }
                parsed
            } catch (expected: CancellationException) {
                // CancellationException наследует IllegalStateException: отмену пробрасываем дальше.
                throw expected
            } catch (expected: IllegalStateException) {
                warn(startLine, expected.message.orEmpty())
                skipUntilTimestamp = true
                continue
            }
            // Reachable only when end of file is hit inside an open quote.
            if (cells == null) {
                warn(startLine, localize("оборванная запись CSV", "truncated CSV record"))
                continue
            }
            val line = startLine
            // The first parsed record must be the header; if its first cell is not a recognised
            // time name, the read fails.
            if (header == null) {
                val time = cells.firstOrNull()
                require(time in setOf("timestamp_s", "timestamp_ms")
                        || metadata["FORMAT"] == "POWER" && time == "timestamp") {
                    localize("Не найден заголовок времени TXSD.", "TXSD time header not found.")
                }
                // In sparse format the last two header cells, __observed and __raw, are excluded
                // from the parameters.
                sparseFormat = metadata["CSV_SCHEMA"] == "3" &&
                    metadata["SPARSE_SAMPLES"] == "1" &&
                    cells.takeLast(2) == listOf("__observed", "__raw")
                currentSampleMask = standardHeader ||
                    cells.drop(1).all { TxsdHeaderParser.parseLabelledParameter(it) != null }
                // A sparse header with 258 cells is 1 time cell, 255 values and 2 extra cells.
                val maxFields = if (sparseFormat) 258 else 256
                require(cells.size in 2..maxFields) {
                    localize("Ожидалось от 1 до 255 параметров.", "Expected 1 to 255 parameters.")
                }
                // For example, a sparse header of 3 cells leaves 0 values and is rejected.
                val valueCount = cells.size - 1 - if (sparseFormat) 2 else 0
                require(valueCount in 1..255) {
                    localize("Не найдено параметров записи.", "No recording parameters found.")
                }
                header = cells
                timeScale = if (time == "timestamp_ms") 0.001 else 1.0
                continue
            }
            // A row with the wrong number of fields is dropped and marks a break.
            if (cells.size != header.size) {
                warn(line, localize("ожидалось ${header.size} полей, получено ${cells.size}", "expected ${header.size} fields, got ${cells.size}"))
                skipUntilTimestamp = true
                continue
            }
            // Millisecond times are rescaled as text, so "1500" becomes "1.500". An unparseable
            // cell becomes "", which then fails the numeric check.
            val time = if (timeScale == 1.0) cells[0] else cells[0].toBigDecimalOrNull()
                ?.movePointLeft(3)?.toPlainString().orEmpty()
            // Negative, NaN and infinite times are rejected.
            val numericTime = time.toDoubleOrNull()?.takeIf { it.isFinite() && it >= 0 }
            if (numericTime == null) {
                warn(line, localize("неверное время", "invalid time"))
                skipUntilTimestamp = true
                continue
            }
            val parameterCount = cells.size - 1 - if (sparseFormat) 2 else 0
            // A blank-cell mask takes precedence. Otherwise a sparse row's __observed hex cell is
            // read as bits, so "5" with 3 parameters gives {0, 2}. The mask is limited to 64 hex
            // digits and to bitLength ≤ parameterCount.
            val rowObservedFields = if (currentSampleMask) {
                (0 until parameterCount).filter { cells[it + 1].isNotBlank() }.toSet()
            } else if (sparseFormat) {
                runCatching {
                    require(cells[cells.lastIndex - 1].length <= 64)
                    val mask = BigInteger(cells[cells.lastIndex - 1], 16)
                    require(mask.signum() >= 0 && mask.bitLength() <= parameterCount)
                    (0 until parameterCount).filter(mask::testBit).toSet()
                }.getOrElse {
                    warn(line, localize("неверная маска измерений", "invalid measurement mask"))
                    skipUntilTimestamp = true
                    continue
                }
            } else null
            // Decoding failure of __raw warns but keeps the row without marking a break.
            val rawSample = if (!sparseFormat || cells.last().isEmpty()) null else runCatching {
                String(Base64.getUrlDecoder().decode(cells.last()))
            }.getOrElse {
                warn(line, localize("неверные диагностические данные", "invalid diagnostic data"))
                null
            }
            // Blank, "-", non-numeric and non-finite tokens become NaN, and only non-numeric ones
            // warn. Unobserved fields are NaN even when numeric. Column numbers are 1-based file
            // columns, so valueIndex 0 is column 2.
            val values = DoubleArray(parameterCount) { valueIndex ->
                val token = cells[valueIndex + 1]
                val number = token.toDoubleOrNull()?.takeIf(Double::isFinite)
                if (token.isNotBlank() && number == null && token != "-") {
                    warn(line, localize("нечисловое значение в столбце ${valueIndex + 2}", "non-numeric value in column ${valueIndex + 2}"))
                }
                if (rowObservedFields == null || valueIndex in rowObservedFields) {
                    number ?: Double.NaN
                } else Double.NaN
            }
            // A backward time keeps the row but flags it as a break, and previousTime then takes
            // the smaller value.
            if (numericTime < previousTime) {
                warn(line, localize("время уменьшилось; новый сегмент графика", "time went backwards; new graph segment"))
            }
            rows += LogRow(
                line,
                numericTime,
                cells,
                values,
                skipUntilTimestamp || numericTime < previousTime,
                time,
                rowObservedFields,
                rawSample
            )
            previousTime = numericTime
            skipUntilTimestamp = false
            // cellCount includes the time and sparse extra cells, and exceeding either limit
            // aborts the read.
            cellCount += cells.size.toLong()
            require(rows.size <= 500_000 && cellCount <= 5_000_000L) {
                localize("Превышен лимит просмотра: 500 000 строк или 5 млн ячеек.", "Viewing limit exceeded: 500,000 rows or 5 million cells.")
            }
        }
    }
    val columnNames = checkNotNull(header) { localize("Файл пуст или не содержит заголовка измерений.", "The file is empty or has no measurement header.") }.drop(1).dropLast(if (sparseFormat) 2 else 0)
    val explicitMetadata = metadata["CSV_SCHEMA"] in setOf("1", "2", "3")
    // Explicit columns apply only to schemas 1–3. COLUMNS is split by '|' in column order, and
    // each entry is split by ':'.
    val explicitColumns = if (explicitMetadata) metadata["COLUMNS"]?.split('|') else null
    val columns = columnNames.mapIndexed { index, fileName ->
        val explicit = explicitColumns?.getOrNull(index)?.split(':')
        val explicitColumn = runCatching {
            // Entries may have 3 fields, 6 in schema 2 or 10 in schema 3, and field 1 must decode
            // to the header name. Any failure, such as bad Base64 or an unknown ValueKind, falls
            // back silently. The hex field goes through UInt, so "FFFFFFFF" becomes -1.
            require(explicit != null && (explicit.size == 3 || metadata["CSV_SCHEMA"] == "2" && explicit.size == 6 || metadata["CSV_SCHEMA"] == "3" && explicit.size == 10))
            require(decodeBase64Text(explicit[1]) == fileName)
            LogColumn(
                fileName,
                explicit[0],
                decodeBase64Text(explicit[2]).ifBlank { null },
                explicit.getOrNull(3)?.let(ValueKind::valueOf) ?: ValueKind.NUMBER,
                explicit.getOrNull(4)?.toUIntOrNull(16)?.toInt(),
                explicit.getOrNull(5)?.let { encoded ->
                    decodeBase64Text(encoded).lineSequence().mapNotNull(::parseColumnEntry).toMap()
                }.orEmpty(),
                explicit.getOrNull(6)?.let(::decodeBase64Text)?.ifBlank { null },
                explicit.getOrNull(7)?.let(::decodeBase64Text)?.ifBlank { null },
                explicit.getOrNull(8)?.let(::decodeBase64Text)?.ifBlank { null },
                explicit.getOrNull(9) == "1"
            )
        }.getOrNull()
        // Fallback order: explicit entry, then labelled or plain parameter name (only with a
        // sample mask), then a fixed POWER channel, then a name lookup.
        explicitColumn ?: (if (currentSampleMask) {
            TxsdHeaderParser.parseLabelledParameter(fileName)
                ?: TxsdHeaderParser.parseParameterName(fileName)
        } else null) ?: (if (metadata["FORMAT"] == "POWER") fixedChannel(fileName) else null) ?: run {
            val known = mapOf(
                "Время работы AECD" to ("87" to "s"),
                "Датчики температуры ОЖ 1 и 2" to ("9D" to "°C"),
                "Температура впуска датчик 2" to ("9E" to "°C"),
                "Температура ОЖ 1 и 2" to ("67" to "°C"),
                "Температура впуска Банк 1 и 2" to ("68" to "°C"),
                "Давление наддува" to ("70" to "kPa"),
                "Температура выхлопа Банк 1" to ("78" to "°C"),
                "Момент двигателя (холостой)" to ("64" to "%")
            )[fileName]
            // The PID comes from the fixed name table first. Otherwise it comes from a catalog
            // base or alternate label equal to the name, used only if exactly one matches, and the
            // unit is looked up by that PID.
            val matchingPids = ParameterCatalog.activeBaseLabels.filterValues { it == fileName }.keys +
                ParameterCatalog.activeAltLabels.filterValues { it == fileName }.keys
            val pid = known?.first ?: matchingPids.singleOrNull()
            val unit = known?.second ?: pid?.let { ParameterCatalog.activeExtraLabels[it] }
            LogColumn(fileName, pid, unit?.ifBlank { null })
        }
    }
    // Both counts are taken before appending, so 25 warnings give 20 kept lines plus "More
    // warnings: 5".
    if (warningCount > warnings.size) {
        warnings += localize("Ещё предупреждений: ${warningCount - warnings.size}", "More warnings: ${warningCount - warnings.size}")
    }
    // The note also fires for columns matched by the fixed name table, for example pid 87 with
    // unit "s".
    if (metadata["DECODER_REVISION"] == null
        && columns.any { it.pid == "87" && it.unit == "s" || it.pid in setOf("9D", "9E") && it.unit == "°C" }
    ) warnings += localize("Запись сделана прежними декодерами 87/9D/9E. Сохранены исходные значения, подписи и единицы; они не пересчитывались.",
        "Recorded by the earlier 87/9D/9E decoders. The original values, labels and units are kept; they were not recalculated.")
    return LogDocument(columns, rows, metadata, warnings)
}

/**
 * Maps POWER channel names to columns, preferring catalog labels and units over the localized
 * defaults.
 */
private fun fixedChannel(source: String) = when (source) {
    "RPM" -> LogColumn(
        ParameterCatalog.activeLabels["0C"] ?: localize("Обороты двигателя", "Engine speed"),
        "0C",
        ParameterCatalog.activeExtraLabels["0C"]?.ifBlank { null }
    )
    "SPD" -> LogColumn(
        ParameterCatalog.activeLabels["0D"] ?: localize("Скорость", "Vehicle speed"),
        "0D",
        ParameterCatalog.activeExtraLabels["0D"]?.ifBlank { null }
    )
    "Slope (deg)" -> LogColumn(localize("Уклон дороги", "Road slope"), null, "°")
    else -> null
}

/** Минимально-максимальное сжатие в пиксельные бакеты; линия рвётся на паузах длиннее maxGap. */
fun buildSegments(rows: List<LogRow>, index: Int, start: Double, end: Double, width: Int, maxGap: Double, checkpoint: () -> Unit): List<List<PlotPoint>> {
    // Points are bucketed by pixel column over [start, end]. A segment ends on a break row, a
    // non-finite value, a time gap above maxGap, or a point outside the window.
    val result = mutableListOf<List<PlotPoint>>()
    var segment = mutableListOf<PlotPoint>()
    var bucket = mutableListOf<PlotPoint>()
    var bucketIndex = -1
    var previous = Double.NaN
    // Из бакета остаются первая, минимальная, максимальная и последняя точки в порядке строк.
    fun flushBucket() {
        if (bucket.isEmpty()) return
        segment.addAll(
            listOf(bucket.first(), bucket.minBy { it.value }, bucket.maxBy { it.value }, bucket.last())
                .distinctBy { it.row }.sortedBy { it.row }
        )
        bucket = mutableListOf()
    }
    // Resetting bucketIndex makes the first point of the next segment open a fresh bucket.
    fun flushSegment() {
        flushBucket()
        if (segment.isNotEmpty()) result.add(segment)
        segment = mutableListOf()
        bucketIndex = -1
    }
    // С маской измерений берём только строки, где параметр измерен, и строки с разрывом потока.
    val measuredRows = if (rows.any { it.observed != null }) {
        rows.indices.filter { row ->
            val mask = rows[row].observed
            mask == null || index in mask || rows[row].breakBefore
        }
    } else null
    val n = measuredRows?.size ?: rows.size
    for (scan in 0 until n) {
        val row = measuredRows?.get(scan) ?: scan
        val item = rows[row]
        // The hook runs only when the row index is a multiple of 1024, so with measuredRows it can
        // be skipped for long stretches.
        if (row and 1023 == 0) checkpoint()
        // An unmeasured break row still ends the current segment.
        if (item.observed != null && index !in item.observed) {
            if (item.breakBefore) {
                flushSegment()
            }
            continue
        }
        val value = item.values[index]
        if (item.breakBefore || !value.isFinite() || previous.isFinite() && item.time - previous > maxGap) {
            flushSegment()
        }
        previous = item.time
        val nextNeighbor = if (measuredRows == null) rows.getOrNull(row + 1) else measuredRows.getOrNull(scan + 1)?.let { rows[it] }
        val previousNeighbor = if (measuredRows == null) rows.getOrNull(row - 1) else measuredRows.getOrNull(scan - 1)?.let { rows[it] }
        // One point just outside each window edge is kept when its neighbour lies inside within
        // maxGap. For example, with start=10 and maxGap=1, a row at 9.5 whose next row is at 10.2
        // is kept, so the line reaches the edge.
        val beforeVisible = item.time < start && nextNeighbor != null && !nextNeighbor.breakBefore && nextNeighbor.time >= start && nextNeighbor.time - item.time <= maxGap
        val afterVisible = item.time > end && previousNeighbor != null && !item.breakBefore && previousNeighbor.time <= end && item.time - previousNeighbor.time <= maxGap
        if (item.time !in start..end && !beforeVisible && !afterVisible || !value.isFinite()) {
            flushSegment()
            continue
        }
        // The span is coerced to at least 1e-3 to avoid division by zero. With start 0, end 10 and
        // width 100, time 2.35 falls in bucket 23.
        val nextBucket = ((item.time - start) / (end - start).coerceAtLeast(1e-3) * width).toInt()
        if (nextBucket != bucketIndex) {
            flushBucket()
            bucketIndex = nextBucket
        }
        bucket.add(PlotPoint(row, item.time, value))
    }
    flushSegment()
    return result
}

/**
 * Uses the URL-safe alphabet; invalid input throws IllegalArgumentException, which the runCatching
 * in column resolution absorbs.
 */
private fun decodeBase64Text(value: String) =
String(Base64.getUrlDecoder().decode(value))

/**
 * Splits on the first '=' only: "3=Open" gives 3 to "Open", "3" gives 3 to "", and "x=y" gives
 * null.
 */
private fun parseColumnEntry(source: String): Pair<Int, String>? =
source.split('=', limit = 2).let { parts ->
        val identifier = parts.firstOrNull()?.toIntOrNull()
        identifier?.let { it to if (parts.size > 1) parts[1] else "" }
    }
