/*
 * Maps diagnostic parameter keys to display categories, labels and units, and sorts, groups and
 * filters key lists for display. Three label maps (base, English alternative, and units) are built
 * once from PidCatalog, PidCatalog2 and SensorCatalog. rebuildLabels replaces each map as a whole,
 * adding override definitions and field labels on top. Callers read the current maps through the
 * active* properties, and activeLabels picks base or English by LanguageManager.isEnglish.
 * categoryFor decides each key's category; groupByCategory, filterByTokens, sortByPriority and
 * topTokens build on it and on the label maps.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.PidCatalog
import com.talvitia.desktop.diagnostics.PidCatalog2
import com.talvitia.desktop.diagnostics.SensorCatalog
import com.talvitia.desktop.diagnostics.UdsCatalog
import com.talvitia.desktop.cache2.FieldLabels
import com.talvitia.desktop.cache2.KwpNames
import com.talvitia.desktop.locale.LanguageManager

object ParameterCatalog {
    val primaryCodes: List<String> = listOf("0C", "0D", "05", "0F", "11", "42")

    /**
     * Insertion order sets the order of groups returned by groupByCategory, and categoryFor's
     * firstOrNull takes the earliest set that holds a code. Entries with empty sets match no code;
     * they give groups to the strings categoryFor returns by other paths. A category string that
     * is not a key here is dropped by groupByCategory.
     */
    private val categoryCodes: LinkedHashMap<String, Set<String>> = linkedMapOf(
        "Двигатель и нагрузка" to setOf("04", "0C", "0D", "0E", "1F", "21", "30", "31", "41", "43", "61", "62", "63", "64", "8E", "AD"),
        "Температуры" to setOf("05", "0F", "3C", "3D", "3E", "3F", "46", "5C", "67", "68", "6B", "78", "79", "7C", "98", "99"),
        "Воздух и наддув" to setOf("0B", "10", "33", "50", "66", "70", "87"),
        "Топливо и впрыск" to setOf("06", "07", "08", "09", "0A", "22", "23", "2F", "32", "44", "52", "53", "54", "55", "56", "57", "58", "59", "5D", "5E", "6D", "6E", "9D", "9F", "A2", "A3", "AB", "AE", "B1", "C3", "C5"),
        "Дроссель и педали" to setOf("11", "45", "47", "48", "49", "4A", "4B", "4C", "5A", "8D"),
        "Выхлоп и датчики O₂" to setOf("14", "15", "16", "17", "18", "19", "1A", "1B", "24", "25", "26", "27", "28", "29", "2A", "2B", "2C", "2D", "2E", "34", "35", "36", "37", "38", "39", "3A", "3B", "7A", "7B", "9E"),
        "Электрика" to setOf("42", "5B"),
        "EGR и управление впуском" to setOf("69", "6A", "6C", "AF", "B0"),
        "Дополнительные параметры турбины" to setOf("6F", "71", "72", "73", "74", "75", "76", "77", "84", "CB"),
        "NOx, SCR и AdBlue" to setOf("83", "85", "88", "89", "8A", "8C", "94", "95", "96", "97", "9B", "9C", "A1", "A5", "A7", "A8", "AC", "C9", "CA"),
        "DPF и датчики частиц" to setOf("86", "8B", "8F", "C4", "C6", "C8"),
        "Трансмиссия" to setOf("A4"),
        "Батарея и энергия" to setOf("9A", "B2", "B3", "B4", "B5", "B6", "B7", "B8", "B9", "BA", "BB", "BC", "BD", "BE", "BF", "C1", "C2"),
        "Электромоторы" to setOf("CC", "CD"),
        "Справочные данные и счётчики" to setOf("03", "12", "13", "1D", "1C", "1E", "4D", "4E", "4F", "51", "5F", "65", "7D", "7E", "7F", "81", "82", "90", "91", "92", "93", "A6", "A9", "AA", "C7"),
        "VAG · двигатель" to emptySet(),
        "VAG · КПП и привод" to emptySet(),
        "VAG · прочие модули" to emptySet(),
        "VAG · TP2.0" to emptySet(),
        "BMW · двигатель" to emptySet(),
        "BMW · КПП и привод" to emptySet(),
        "BMW · прочие модули" to emptySet(),
        "MERCEDES · двигатель" to emptySet(),
        "MERCEDES · КПП и привод" to emptySet(),
        "MERCEDES · прочие модули" to emptySet(),
        "Прочее" to emptySet(),
    )

    /**
     * Turns a UDS row's group name into a category; categoryFor maps a group missing here to
     * "Прочее".
     */
    private val legacyCategoryNames: Map<String, String> = mapOf(
        "TORQUE" to "Двигатель и нагрузка",
        "ENGINE_TEMP" to "Температуры",
        "AIR" to "Воздух и наддув",
        "BOOST_PRESSURE" to "Воздух и наддув",
        "TURBO" to "Дополнительные параметры турбины",
        "FUEL" to "Топливо и впрыск",
        "THROTTLE" to "Дроссель и педали",
        "LAMBDA" to "Выхлоп и датчики O₂",
        "EXHAUST" to "Выхлоп и датчики O₂",
        "ELECTRIC" to "Электрика",
        "OTHER" to "Прочее",
    )

    private val pidNameRu: Map<String, String> = PidCatalog.getPidCodes().associateWith { PidCatalog.getNameRu(it) }
    private val pidsNameRu: Map<String, String> = PidCatalog2.pidsByName.mapValues { it.value.nameRu }
    private val sensorLabel: Map<String, String> = SensorCatalog.allDefinitionsByKey.mapValues { it.value.label }
    /**
     * With map `+` the right-hand map wins on a shared key, so sensor labels replace PidCatalog2
     * names, which replace PidCatalog names; the two maps below combine in the same order.
     */
    private val baseLabels: Map<String, String> = pidNameRu + pidsNameRu + sensorLabel

    private val pidNameEn: Map<String, String> = PidCatalog.getPidCodes().associateWith { PidCatalog.getNameEn(it) }
    private val pidsNameEn: Map<String, String> = PidCatalog2.pidsByName.mapValues { it.value.nameEn }
    private val sensorLabelEn: Map<String, String> = SensorCatalog.allDefinitionsByKey.mapValues { it.value.labelEn }
    private val altLabels: Map<String, String> = pidNameEn + pidsNameEn + sensorLabelEn

    private val pidUnit: Map<String, String> = PidCatalog.getPidCodes().associateWith { PidCatalog.getUnit(it) }
    private val pidsUnit: Map<String, String> = PidCatalog2.pidsByName.mapValues { it.value.unit }
    private val sensorField: Map<String, String> = SensorCatalog.allDefinitionsByKey.mapValues { it.value.field.unit }
    private val extraLabels: Map<String, String> = pidUnit + pidsUnit + sensorField

    /**
     * Volatile so a map assigned by rebuildLabels on one thread is seen whole by readers on
     * others; each rebuild assigns a new map rather than changing the old one.
     */
    @Volatile
    private var currentBaseLabels: Map<String, String> = baseLabels

    @Volatile
    private var currentAltLabels: Map<String, String> = altLabels

    @Volatile
    private var currentExtraLabels: Map<String, String> = extraLabels

    private val engineGroupNamesEn: Map<String, String> = mapOf(
        "двигатель" to "engine",
        "КПП и привод" to "gearbox and drivetrain",
        "прочие модули" to "other modules",
    )

    private val categoryNamesEn: Map<String, String> = mapOf(
        "Двигатель и нагрузка" to "Engine and load",
        "Температуры" to "Temperatures",
        "Воздух и наддув" to "Air and boost",
        "Топливо и впрыск" to "Fuel and injection",
        "Дроссель и педали" to "Throttle and pedals",
        "Выхлоп и датчики O₂" to "Exhaust and O₂ sensors",
        "Электрика" to "Electrical",
        "EGR и управление впуском" to "EGR and intake control",
        "Дополнительные параметры турбины" to "Additional turbo parameters",
        "NOx, SCR и AdBlue" to "NOx, SCR and AdBlue",
        "DPF и датчики частиц" to "DPF and particulate sensors",
        "Трансмиссия" to "Transmission",
        "Батарея и энергия" to "Battery and energy",
        "Электромоторы" to "Electric motors",
        "Справочные данные и счётчики" to "Reference data and counters",
        "Прочее" to "Other",
    )

    /**
     * Matches runs of letters or digits, so spaces and punctuation split words.
     */
    private val wordPattern = Regex("[\\p{L}\\p{N}]+")

    /**
     * TP2.0 field keys are checked first. Keys unknown to SensorCatalog.findByKey use the text
     * before the first dot, uppercased, as a PID code: "0c.raw" gives "0C", which falls in
     * "Двигатель и нагрузка".
     */
    fun categoryFor(key: String): String {
        if (KwpNames.isFieldKey(key)) return "VAG · TP2.0"
        val resolved = SensorCatalog.findByKey(key) ?: run {
            val code = key.uppercase().substringBefore('.')
            // This return leaves categoryFor itself, not just the run block.
            return categoryCodes.entries.firstOrNull { code in it.value }?.key ?: "Прочее"
        }
        val def = resolved.definition
        val proto = def.profile
        val uds = UdsCatalog.forManufacturer(proto.family)
        val match = uds?.rowFor(def, resolved.field)
        // A UDS row for the definition takes precedence over the profile-id guess below.
        if (match != null) return legacyCategoryNames[match.group] ?: "Прочее"
        // Branches are tried in order, so an id containing both "dpf" and "gearbox" gets
        // "двигатель"; the checks are case-sensitive. A family "BMW" with id containing "dme"
        // yields "BMW · двигатель".
        val suffix = when {
            "engine" in proto.id || "simos" in proto.id || "dme" in proto.id || "dpf" in proto.id -> "двигатель"
            "gearbox" in proto.id || "egs" in proto.id || "transmission" in proto.id || "xdrive" in proto.id -> "КПП и привод"
            else -> "прочие модули"
        }
        return "${proto.family} · $suffix"
    }

    /**
     * Calls categoryFor once per key for every category, so the cost is keys times categories.
     * Input order is kept inside a group, and categories with no keys are left out.
     */
    fun groupByCategory(keys: Collection<String>): List<Pair<String, List<String>>> {
        val out = mutableListOf<Pair<String, List<String>>>()
        categoryCodes.keys.forEach { category ->
            keys.filter { categoryFor(it) == category }.takeIf { it.isNotEmpty() }?.let { out.add(category to it) }
        }
        return out
    }

    val activeBaseLabels: Map<String, String> get() = currentBaseLabels
    val activeAltLabels: Map<String, String> get() = currentAltLabels
    val activeLabels: Map<String, String> get() = if (LanguageManager.isEnglish()) currentAltLabels else currentBaseLabels
    val activeExtraLabels: Map<String, String> get() = currentExtraLabels

    /**
     * Must be called after sensor overrides or field labels change; until then the active maps
     * keep their previous content. reset does the same rebuild.
     */
    fun refresh() {
        rebuildLabels()
    }

    fun reset() {
        rebuildLabels()
    }

    // Rebuilds the label maps from the base catalogs, the current sensor definitions and the field labels.
    private fun rebuildLabels() {
        val definitions = SensorCatalog.overrideDefinitionsByKey
        val fieldKeys = FieldLabels.listValueNames()
        val fieldNamesRu = fieldKeys.associateWith { FieldLabels.formatLabel(it, false) }
        val fieldNamesEn = fieldKeys.associateWith { FieldLabels.formatLabel(it, true) }
        // Later maps win on a shared key: field labels override definition labels, which override
        // the base catalog labels.
        currentBaseLabels = baseLabels + definitions.mapValues { it.value.label } + fieldNamesRu
        currentAltLabels = altLabels + definitions.mapValues { it.value.labelEn } + fieldNamesEn
        currentExtraLabels = extraLabels + definitions.mapValues { it.value.field.unit } +
            fieldKeys.associateWith { FieldLabels.getFieldName(it) }
    }

    /**
     * Only translates in English mode. Whole category names are looked up first. Otherwise the
     * text is split on " · " and only the part after it is translated, so "BMW · КПП и привод"
     * becomes "BMW · gearbox and drivetrain". Text without the separator splits into two empty
     * strings, finds no mapping and is returned unchanged.
     */
    fun translate(text: String): String {
        if (!LanguageManager.isEnglish()) return text
        return categoryNamesEn[text] ?: run {
            val parts = text.substringBefore(" · ", "") to text.substringAfter(" · ", "")
            val mapped = engineGroupNamesEn[parts.second]
            if (mapped != null) "${parts.first} · $mapped" else text
        }
    }

    private fun tokenize(value: String): List<String> =
        wordPattern.findAll(value.lowercase().replace('ё', 'е')).map { it.value }.toList()

    /**
     * Every query token must be a prefix of some word in the key's active label. For example,
     * "темп охл" matches "Температура охлаждающей жидкости". A query with no letters or digits
     * returns all keys. A key without a label then matches no non-empty query.
     */
    fun filterByTokens(keys: Collection<String>, query: String): List<String> {
        val tokens = tokenize(query)
        if (tokens.isEmpty()) return keys.toList()
        val labels = activeLabels
        return keys.filter { key ->
            val terms = tokenize(labels[key] ?: "")
            tokens.all { token -> terms.any { it.startsWith(token) } }
        }
    }

    fun sortByPriority(keys: Collection<String>): List<String> {
        // Collects the PID codes of the given keys, orders them with PidCatalog.sortPids (main
        // list then hidden), and maps each code to its position.
        val pidOrder = PidCatalog.sortPids(keys.mapNotNull(PidCatalog2::getPidUnit)).let { it.main + it.hidden }.mapIndexed { index, code -> code to index }.toMap()
        val protocolOrder = PidCatalog2.pidsByName.keys.mapIndexed { index, name -> name to index }.toMap()
        // Keys with no PID code, or a code missing from the order, rank Int.MAX_VALUE and sort
        // after ranked keys. Ties fall back to the position in PidCatalog2.pidsByName, then to the
        // key text.
        fun rank(key: String): Int = pidOrder[PidCatalog2.getPidUnit(key)] ?: Int.MAX_VALUE
        fun protocolRank(key: String): Int = protocolOrder[key] ?: Int.MAX_VALUE
        // distinct drops duplicate keys before sorting.
        return keys.distinct().sortedWith(compareBy<String>({ rank(it) }, { protocolRank(it) }, { it }))
    }

    /**
     * Grouping after sorting puts keys in category order, so the 35 kept come from the earliest
     * categories first. With 40 engine keys and 10 temperature keys, only 35 engine keys are
     * returned. The LinkedHashSet keeps that order.
     */
    fun topTokens(keys: Collection<String>): Set<String> =
        groupByCategory(sortByPriority(keys)).flatMap { it.second }.take(35).toCollection(LinkedHashSet())
}
