/*
 * Loads tab-separated signal catalogs from classpath resources and parses them lazily into
 * UdsSignal rows for one protocol profile. Nothing is read until a member is first used, and reads
 * follow the chain resourceTexts, rows, then rowsByCode and codes, then rawGroups and groups.
 * analyze takes raw payloads per DID and picks the first acceptable row variant for each field
 * through evaluate. It then drops the outliers ReadingValidator reports and rebuilds the accepted
 * rows into merged groups. It returns these groups with the rejection reasons and the fuel type it
 * settled on.
 */
package com.talvitia.desktop.diagnostics

open class UdsCatalog(private val protocol: EnhancedProfile, private vararg val resourcePaths: String) {

    private val resourceTexts: List<String> by lazy { loadResourceTexts() }

    // Each catalog's title is its first "#" line, up to the first ':'
    val name: String by lazy {
        // With several resources the titles are joined by "+", and a resource with no "#" line
        // adds an empty title, for example "A+".
        resourceTexts.joinToString("+") { text ->
            (text.lineSequence().firstOrNull { it.startsWith("#") } ?: "")
                .substringBefore(':').removePrefix("#").trim()
        }
    }

    /**
     * Rows keep resource order, then line order, and that order is used later: groupByIndex lists
     * variants in it, and analyze numbers duplicate labels by it.
     */
    val rows: List<UdsSignal> by lazy { resourceTexts.flatMap { parse(it) } }

    private val rowsByCode: Map<Int, List<UdsSignal>> by lazy { rows.groupBy { it.did } }

    val codes: List<Int> by lazy { rows.map { it.did }.distinct() }

    // A missing resource counts as an empty catalog
    private fun loadResourceTexts(): List<String> =
        resourcePaths.map { path ->
            UdsCatalog::class.java.classLoader.getResourceAsStream(path)
                ?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }
                ?: ""
        }

    fun rowsFor(code: Int): List<UdsSignal> = rowsByCode[code] ?: emptyList()

    fun rowFor(group: EnhancedDid, field: EnhancedField): UdsSignal? {
        if (group.profile == protocol) {
            // Only the identifier is matched inside the DID, and a group from another profile
            // gives null even when its DID exists here.
            return rowsFor(group.did).firstOrNull { it.identifier == field.id }
        }
        return null
    }

    // Rows of one code that describe the same field, as alternative variants
    fun groupByIndex(code: Int): List<List<UdsSignal>> =
        rowsFor(code).groupBy { it.fieldIndex }.values.toList()

    // One raw group per code, covering the shortest to the longest row length
    val rawGroups: List<EnhancedDid> by lazy {
        // Every code comes from at least one row, so min and max have input. For example, rows of
        // 0x1234 with 2 and 4 data bytes give a group spanning 2..4, a RAW field of length 2 and
        // the request text "22 1234". A shortest length of 6 would still cap the field at 4.
        codes.map { code ->
            val lengths = rowsFor(code).map { it.dataBytes }
            EnhancedDid(
                protocol,
                code,
                listOf(EnhancedField("RAW", "22 %04X".format(code), "", 0, lengths.min().coerceIn(1, 4))),
                lengths.min(),
                lengths.max(),
                intervalMs = 0L,
            )
        }
    }

    /**
     * Bit positions are divided by 8 as integers, so bitOffset 12 becomes byte 1. The factor folds
     * in the scale: mul 1, div 10 and scale 0.1 give 0.01, and the offset is scaled too. nameEn
     * gets whatever the label adds after nameRu, so the label "X (2)" adds " (2)".
     */
    private fun field(row: UdsSignal, scale: Double, label: String): EnhancedField =
        EnhancedField(
            row.identifier,
            label,
            row.unit,
            row.bitOffset / 8,
            row.bitLength / 8,
            row.signed,
            row.mul / row.div * scale,
            row.add * scale,
            setOfNotNull(row.noValueRaw),
            formula = "raw × ${row.mul} / ${row.div}" +
                (if (row.add != 0.0) " + ${row.add}" else "") +
                (if (scale != 1.0) " × $scale" else ""),
            quantity = row.quantity,
            engine = row.engine,
            nameEn = row.nameEn + label.removePrefix(row.nameRu),
        )

    /**
     * rows must not be empty, since first() throws on an empty list. The DID and the length come
     * from the first row only, so every triple must share that DID, which analyze ensures by
     * grouping on did.
     */
    fun buildGroup(rows: List<Triple<UdsSignal, Double, String>>): EnhancedDid {
        val first = rows.first().first
        return EnhancedDid(
            protocol,
            first.did,
            rows.map { (row, scale, label) -> field(row, scale, label) },
            first.dataBytes,
            first.dataBytes,
            intervalMs = 0L,
        )
    }

    fun definition(row: UdsSignal, scale: Double = 1.0, label: String = row.nameRu): EnhancedDid =
        buildGroup(listOf(Triple(row, scale, label)))

    /**
     * Gives one single-field group per row at scale 1.0, with the row's own name as its label.
     */
    val groups: List<EnhancedDid> by lazy { rows.map { definition(it) } }

    // Candidate scale factors for rows whose unit is not fixed
    fun scaleFactors(row: UdsSignal): List<Double> = when {
        // Fixed-unit rows are tried only at scale 1.0.
        !row.autoScale -> listOf(1.0)
        // For example, a decoded 250 on an intake-pressure row is tried as 25, 250, 25000 and
        // 0.25.
        row.quantity == SensorQuantity.PRESSURE_INTAKE || row.quantity == SensorQuantity.PRESSURE_FUEL_LOW ->
            listOf(0.1, 1.0, 100.0, 0.001)
        row.quantity == SensorQuantity.PRESSURE_RAIL -> listOf(0.001, 0.01, 1.0, 10.0)
        else -> listOf(1.0)
    }

    private fun evaluate(row: UdsSignal, data: ByteArray, ctx: BrandContext): Verdict {
        // The early exits return ok=false with the unscaled value. They come in order: a value
        // that does not decode, the declared no-value raw, an all-0xFF payload, then a fuel
        // mismatch.
        val value = row.decodeValue(data) ?: return Verdict(false, null, 1.0, "длина ${data.size} != ${row.dataBytes}")
        if (row.noValueRaw != null && row.extractRawValue(data) == row.noValueRaw)
            return Verdict(false, value, 1.0, "нет значения (сырое ${row.noValueRaw})")
        if (data.isNotEmpty() && data.all { it == 0xFF.toByte() })
            return Verdict(false, value, 1.0, "нет значения (все FF)")
        if (!ReadingValidator.fuelMatches(row.engine, ctx.fuel))
            return Verdict(false, value, 1.0, "не для ${ctx.fuel.name.lowercase()}")
        // This is the default reason when no scale passes, an out-of-range text built from the
        // range for the unchanged ctx.
        var last = "%s: %.4g вне %s".format(row.quantity, value, ReadingValidator.rangeFor(row.quantity, ctx).let { "${it.start}..${it.endInclusive}" })
        val validVariants = mutableListOf<Verdict>()
        for (scale in scaleFactors(row)) {
            val scaled = value * scale
            val bad = ReadingValidator.validateReading(row.quantity, row.engine, scaled, data, ctx)
            if (bad == null) {
                // Fixed-unit rows accept their single passing scale at once.
                if (!row.autoScale) return Verdict(true, scaled, scale, "ok")
                // The scaled value has to fit both with the engine running and stopped
                val runningRange = ReadingValidator.rangeFor(row.quantity, ctx.copy(400.0))
                val stoppedRange = ReadingValidator.rangeFor(row.quantity, ctx.copy(0.0))
                if (scaled in runningRange && scaled in stoppedRange) {
                    validVariants.add(Verdict(true, scaled, scale, "ok"))
                } else {
                    last = "%s: %.4g ×%s вне пределов работающего или заглушенного мотора".format(row.quantity, value, scale)
                }
            } else {
                // An air-temperature rejection carrying this particular text stops the search, and
                // no further scales are tried.
                if (row.quantity == SensorQuantity.TEMP_AIR && bad.contains("ниже наружной")) {
                    return Verdict(false, scaled, scale, bad)
                }
                last = bad
            }
        }
        // Exactly one passing scale is accepted. Two or more, for example ×1.0 and ×100.0, make
        // the verdict ambiguous and not ok, so analyze moves on to the next variant.
        if (validVariants.size == 1) return validVariants.single()
        if (validVariants.size > 1) {
            val scales = validVariants.joinToString { "×${it.scale}" }
            return Verdict(false, value, 1.0, "${row.quantity}: масштаб неоднозначен ($scales)")
        }
        return Verdict(false, value, 1.0, last)
    }

    private fun findAmbientTemp(results: List<Pair<EnhancedDid, ByteArray>>): Double? {
        for ((did, data) in results) {
            for (row in rowsFor(did.did)) {
                if (row.quantity != SensorQuantity.TEMP_AIR) continue
                if (!row.nameEn.contains("ambient", ignoreCase = true)) continue
                val v = row.decodeValue(data) ?: continue
                // The first ambient-named TEMP_AIR row, in result order, that decodes within
                // -40..60 wins. It is used unscaled and without other checks.
                if (v in -40.0..60.0) return v
            }
        }
        return null
    }

    fun analyze(results: List<Pair<EnhancedDid, ByteArray>>, ctx: BrandContext): DiagnosisReport {
        // An ambient value set in ctx takes precedence over the one found in the data.
        val ambient = ctx.ambientC ?: findAmbientTemp(results)
        // With FuelType.ANY, each field's first passing variant under the original ctx casts one
        // vote by its engine, and fuelByCount decides, for example from 3 diesel votes against 1
        // petrol.
        val fuel = if (ctx.fuel != FuelType.ANY) ctx.fuel else {
            var dieselVotes = 0
            var petrolVotes = 0
            for ((did, data) in results) {
                for (fieldRows in groupByIndex(did.did)) {
                    val winner = fieldRows.firstOrNull { evaluate(it, data, ctx).ok } ?: continue
                    when (winner.engine) {
                        FuelType.DIESEL -> dieselVotes++
                        FuelType.PETROL -> petrolVotes++
                        else -> {}
                    }
                }
            }
            ReadingValidator.fuelByCount(dieselVotes, petrolVotes)
        }
        val effectiveCtx = ctx.copy(fuel = fuel, ambientC = ambient)
        val accepted = mutableMapOf<UdsSignal, Verdict>()
        val rejected = mutableMapOf<Int, String>()
        for ((did, data) in results) {
            for (fieldRows in groupByIndex(did.did)) {
                var last = "нет варианта"
                for (row in fieldRows) {
                    val v = evaluate(row, data, effectiveCtx)
                    // The first ok variant in catalog order wins, and break leaves later variants
                    // untried.
                    if (v.ok) { accepted[row] = v; break }
                    last = "${row.identifier} ${v.reason}"
                }
                // A field with no accepted variant adds its last reason, and reasons for one DID
                // are joined with "; ".
                if (fieldRows.none { it in accepted }) rejected[did.did] = rejected[did.did]?.let { "$it; $last" } ?: last
            }
        }
        val readings = accepted.map { (row, v) -> ReadingValidator.AcceptedReading(row.did, row.quantity, v.value ?: 0.0, row.identifier) }
        for ((r, reason) in ReadingValidator.findOutliers(readings, effectiveCtx)) {
            // Removes every accepted row with the same DID and identifier, which may be more than
            // one row.
            accepted.keys.removeAll { it.matchesKey(r) }
            val reasonText = "${r.label} $reason"
            rejected[r.did] = rejected[r.did]?.let { "$it; $reasonText" } ?: reasonText
        }
        val countByName = mutableMapOf<String, Int>()
        val accGroupRows = mutableMapOf<Int, MutableList<Triple<UdsSignal, Double, String>>>()
        // Walks rows in catalog order, not accepted-map order, so fields keep catalog order inside
        // each group. Names are counted across all DIDs, so the second accepted row named "X" gets
        // the label "X (2)".
        for (row in rows) {
            val verdict = accepted[row] ?: continue
            val n = countByName.merge(row.nameRu, 1, Int::plus)!!
            val label = if (n > 1) "${row.nameRu} ($n)" else row.nameRu
            accGroupRows.getOrPut(row.did) { mutableListOf() }.add(Triple(row, verdict.scale, label))
        }
        val mergedGroups = accGroupRows.mapValues { (_, triples) -> buildGroup(triples) }
        // A DID with at least one accepted field loses all its rejection reasons.
        val filteredRejected = rejected.filterKeys { it !in mergedGroups }
        return DiagnosisReport(mergedGroups, filteredRejected, fuel)
    }

    /**
     * An AcceptedReading's label holds the row identifier, so DID and label identify the row.
     */
    private fun UdsSignal.matchesKey(r: ReadingValidator.AcceptedReading) = did == r.did && identifier == r.label

    private class Verdict(val ok: Boolean, val value: Double?, val scale: Double, val reason: String)

    companion object {
        /**
         * Skips blank lines and "#" lines. Any other malformed line throws, which fails the first
         * lazy access to rows.
         */
        fun parse(text: String): List<UdsSignal> =
            text.lineSequence()
                .filter { it.isNotBlank() && !it.startsWith("#") }
                .map { parseRow(it) }
                .toList()

        fun forManufacturer(manufacturer: Manufacturer): UdsCatalog? =
            when (manufacturer) {
                Manufacturer.VAG -> VagUdsCatalog
                Manufacturer.BMW -> BmwUdsProfile
                else -> null
            }

        // One tab-separated catalog row: 18 required columns, then an optional field index and no-value raw code
        private fun parseRow(line: String): UdsSignal {
            val cols = line.split('\t')
            // Only 18 to 20 columns are allowed. The first column is hexadecimal, so "F40C" gives
            // 62476. Column 6 is true only for "1" and column 13 only for "AUTO". A missing index
            // column gives 0, and a missing or blank last column gives null.
            require(cols.size in 18..20) { "Invalid UDS catalog row: ${line.take(40)}" }
            return UdsSignal(
                cols[0].toInt(16),
                cols[1].toInt(),
                cols[2],
                cols[3].toInt(),
                cols[4].toInt(),
                cols[5].toInt(),
                cols[6] == "1",
                cols[7].toDouble(),
                cols[8].toDouble(),
                cols[9].toDouble(),
                cols[10],
                SensorQuantity.valueOf(cols[11]),
                FuelType.valueOf(cols[12]),
                cols[13] == "AUTO",
                cols[14],
                cols[15],
                cols[16],
                cols[17],
                cols.getOrNull(18)?.toInt() ?: 0,
                cols.getOrNull(19)?.takeIf { it.isNotBlank() }?.toLong(),
            )
        }
    }
}
