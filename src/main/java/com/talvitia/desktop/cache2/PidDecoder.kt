/*
 * Turns one parsed response field into a typed result, with Kind telling callers whether the
 * result holds a number, text, nothing, or only a marker. decode runs first: it returns EMPTY for
 * placeholders and reads text straight from the field bytes for formulas 17, 63, 95 and 142. Every
 * other formula goes to decodeBytes with the field's first two bytes as y and z. decodeBytes looks
 * the formula up in the formulas map, runs its calculation and rejects results that are not finite
 * or are too large. localizedName gives a Russian or English label, first by formula number and
 * otherwise by the unit stored in the same map.
 */
package com.talvitia.desktop.cache2

import com.talvitia.desktop.locale.LanguageManager
import kotlin.math.abs

/**
 * Декодер значений полей по номеру формулы: единица измерения и расчёт по двум байтам.
 */
object PidDecoder {

    /**
     * VALUE means a finite number was computed. RAW means the formula has no calculation, or its
     * result was rejected. SERVICE means a text formula or a formula in serviceFormulas. EMPTY
     * means a placeholder field, or formula 37 with both bytes zero.
     */
    enum class Kind { VALUE, RAW, SERVICE, EMPTY }

    /**
     * value is set only for VALUE, and text only by decode's text branches. unit can also be
     * filled for a RAW result when a known formula's number was rejected, so callers should check
     * kind before reading value.
     */
    data class DecodedValue(
        val kind: Kind,
        val value: Double? = null,
        val unit: String = "",
        val text: String? = null,
    ) {
        override fun toString(): String = "Decoded(kind=$kind, value=$value, unit=$unit, text=$text)"
    }

    /**
     * calc always receives y and z as Double, so every calculation in the map runs in floating
     * point even where it mixes in integer constants.
     */
    private class UnitFormula(
        val unit: String,
        val calc: (y: Double, z: Double) -> Double,
    )

    /**
     * Returns an empty string both for formulas missing from the map and for map entries whose
     * unit is empty, such as 8, 28 or 54. An empty unit therefore does not show whether a formula
     * is known.
     */
    fun unitOf(formulaId: Int): String = formulas[formulaId]?.unit ?: ""

    /**
     * Map membership is checked first, so a formula listed in both formulas and serviceFormulas
     * would report VALUE. The two sets currently share no number.
     */
    fun kindOf(formulaId: Int): Kind = when {
        formulas.containsKey(formulaId) -> Kind.VALUE
        formulaId in serviceFormulas -> Kind.SERVICE
        else -> Kind.RAW
    }

    /**
     * Декодировать поле ответа. Для сервисных формул (63/17/95/142) текст берётся из
     * байтов поля, а не из пары y/z.
     */
    fun decode(raw: ResponseParser.RawField): DecodedValue {
        // This check runs before the formula switch, so a placeholder field decodes as EMPTY even
        // when its formula is a text formula.
        if (raw.isPlaceholder) return DecodedValue(Kind.EMPTY)
        // These branches read the whole byte list instead of the y/z pair. Other service numbers,
        // such as 10 or 44, are not caught here; they fall through to decodeBytes, which returns
        // SERVICE with no text because they have no map entry.
        when (raw.formula) {
            // V63: ASCII напрямую из байтов (как V17/V142)
            17, 142, 63 -> return DecodedValue(Kind.SERVICE, text = asciiText(raw.data))
            // V95: первый байт пропускается -> текст из data.drop(1)
            95 -> return DecodedValue(Kind.SERVICE, text = asciiText(raw.data.drop(1)))
        }
        // raw.first becomes y and raw.second becomes z, the byte order every map calculation
        // expects.
        return decodeBytes(raw.formula, raw.first, raw.second)
    }

    /** Декодировать по номеру формулы и двум байтам y, z. */
    fun decodeBytes(formulaId: Int, y: Int, z: Int): DecodedValue {
        // V37: все нули = пустое поле
        if (formulaId == 37 && y == 0 && z == 0) return DecodedValue(Kind.EMPTY)
        // Formula 37 has no map entry. With any nonzero byte it therefore ends up here and returns
        // SERVICE, while all-zero bytes were already turned into EMPTY above. Unknown formulas
        // come back with no unit and no value.
        val f = formulas[formulaId] ?: return DecodedValue(kindOf(formulaId))
        // Example with formula 1, y = 50 and z = 80: 0.2 * 50 * 80 = 800.0 rpm. Entries 33, 50 and
        // 61 check whether y == 0.0 and skip the division by y in that case, so those formulas do
        // not produce infinities for y = 0.
        val v = f.calc(y.toDouble(), z.toDouble())
        // NaN, infinite values and magnitudes of 1e7 or more are turned into RAW. The unit is kept
        // but the value is dropped, so a UI can show the unit without printing a bad number.
        if (v.isNaN() || v.isInfinite() || abs(v) > Double.MAX_VALUE || abs(v) >= 1e7) {
            return DecodedValue(Kind.RAW, unit = f.unit)
        }
        // Example with formula 5, y = 10 and z = 120: 10 * (120 - 100) * 0.1 = 20.0 °C, returned
        // as VALUE.
        return DecodedValue(Kind.VALUE, value = v, unit = f.unit)
    }

    /**
     * Each byte in the printable range 0x20..0x7E becomes its character and every other byte
     * becomes a space, then outer whitespace is trimmed. Example: [0x00, 0x41, 0x42, 0x00] gives "
     * AB " and then "AB". An empty list gives an empty string.
     */
    private fun asciiText(bytes: List<Int>): String =
        bytes.map { if (it in 0x20..0x7E) it.toChar() else ' ' }
            .joinToString("").trim()

    // ---- Локализованные названия формул: по номеру формулы, иначе по единице измерения. ----
    fun localizedName(formulaId: Int, en: Boolean = LanguageManager.isEnglish()): String? =
        when (formulaId) {
            // The default for en calls LanguageManager.isEnglish() on each call that omits the
            // argument, so the language is read at call time. Formulas not named directly are
            // labelled by their unit. The result is null when the unit is empty (formula 8) or is
            // not listed in unitName (formula 11, "λ").
            1 -> p(en, r="Обороты", e="Engine speed")
            7 -> p(en, r="Скорость", e="Speed")
            else -> unitOf(formulaId).takeIf { it.isNotEmpty() }?.let { unitName(it, en) }
        }

    /**
     * Returns the English text when en is true, otherwise the Russian one. Every label in this
     * object goes through this single switch.
     */
    private fun p(en: Boolean, r: String, e: String) = if (en) e else r

    /**
     * Several units in the formulas map have no entry here, such as "λ", "mon", "dB", "ppm",
     * "/km", "/s" and "mg/km", so formulas using them get a null label. Different units can share
     * one label; for example, "V" and "mV" both map to Voltage.
     */
    private fun unitName(u: String, en: Boolean): String? = when (u) {
        "°C" -> p(en, "Температура", "Temperature")
        "V" -> p(en, "Напряжение", "Voltage")
        "mV" -> p(en, "Напряжение", "Voltage")
        "bar", "mbar" -> p(en, "Давление", "Pressure")
        "%" -> p(en, "Доля", "Share")
        "°" -> p(en, "Угол", "Angle")
        "°KW" -> p(en, "Угол", "Angle")
        "°/s" -> p(en, "Угловая скорость", "Angular rate")
        "ms" -> p(en, "Время", "Time")
        "s" -> p(en, "Время", "Time")
        "h" -> p(en, "Время работы", "Run time")
        "km" -> p(en, "Расстояние", "Distance")
        "m" -> p(en, "Расстояние", "Distance")
        "km/h" -> p(en, "Скорость", "Speed")
        "m/s²" -> p(en, "Ускорение", "Acceleration")
        "rpm" -> p(en, "Обороты", "Engine speed")
        "g/s" -> p(en, "Расход массы", "Mass flow")
        "kg/h" -> p(en, "Расход массы", "Mass flow")
        "mg/s" -> p(en, "Расход массы", "Mass flow")
        "mg/str" -> p(en, "Подача", "Quantity")
        "A" -> p(en, "Ток", "Current")
        "mA" -> p(en, "Ток", "Current")
        "W" -> p(en, "Мощность", "Power")
        "kW" -> p(en, "Мощность", "Power")
        "Nm" -> p(en, "Момент", "Torque")
        "L" -> p(en, "Объём", "Volume")
        "ml" -> p(en, "Объём", "Volume")
        "L/h", "L/100km", "L/mm", "L/1000km" -> p(en, "Расход", "Consumption")
        "Ω", "kΩ", "mΩ" -> p(en, "Сопротивление", "Resistance")
        "mm" -> p(en, "Ход", "Travel")
        "cm" -> p(en, "Расстояние", "Distance")
        "kg" -> p(en, "Масса", "Mass")
        "g" -> p(en, "Масса", "Mass")
        "Ah" -> p(en, "Ёмкость", "Capacity")
        else -> null
    }

    // ---- Сервисные формулы ----
    private val serviceFormulas = setOf(10, 16, 17, 29, 37, 44, 56, 57, 63, 75, 79, 95, 107, 118, 123, 127, 136, 141, 142, 161, 163)

    // ---- Карта формула -> (единица, расчёт). y = первый байт, z = второй. ----
    private val formulas: Map<Int, UnitFormula> = mapOf(
        1 to UnitFormula("rpm") { y, z -> 0.2 * y * z },
        2 to UnitFormula("%") { y, z -> 0.002 * y * z },
        3 to UnitFormula("°") { y, z -> 0.002 * y * z },
        4 to UnitFormula("°") { y, z -> (127 - z) * 0.01 * y },
        5 to UnitFormula("°C") { y, z -> y * (z - 100) * 0.1 },
        6 to UnitFormula("V") { y, z -> 0.001 * y * z },
        7 to UnitFormula("km/h") { y, z -> 0.01 * y * z },
        8 to UnitFormula("") { y, z -> 0.1 * y * z },
        9 to UnitFormula("°") { y, z -> (z - 127) * 0.02 * y },
        11 to UnitFormula("λ") { y, z -> 0.0001 * y * (z - 128) + 1 },
        12 to UnitFormula("Ω") { y, z -> 0.001 * y * z },
        13 to UnitFormula("mm") { y, z -> (z - 127) * 0.001 * y },
        14 to UnitFormula("bar") { y, z -> 0.005 * y * z },
        15 to UnitFormula("ms") { y, z -> 0.01 * y * z },
        18 to UnitFormula("mbar") { y, z -> 0.04 * y * z },
        19 to UnitFormula("L") { y, z -> y * z * 0.01 },
        21 to UnitFormula("V") { y, z -> 0.001 * y * z },
        22 to UnitFormula("ms") { y, z -> 0.001 * y * z },
        23 to UnitFormula("%") { y, z -> z / 256.0 * y },
        24 to UnitFormula("A") { y, z -> 0.001 * y * z },
        25 to UnitFormula("g/s") { y, z -> z * 1.421 + y / 182.0 },
        26 to UnitFormula("°C") { y, z -> z - y },
        27 to UnitFormula("°") { y, z -> (z - 128) * 0.01 * y },
        28 to UnitFormula("") { y, z -> z - y },
        30 to UnitFormula("°KW") { y, z -> z / 12.0 * y },
        31 to UnitFormula("°C") { y, z -> z / 2560.0 * y },
        32 to UnitFormula("") { _, z -> signedByte(z) },
        33 to UnitFormula("%") { y, z -> if (y == 0.0) 100 * z else 100 * z / y },
        34 to UnitFormula("°KW") { y, z -> (z - 128) * 0.01 * y },
        35 to UnitFormula("L/h") { y, z -> 0.01 * y * z },
        36 to UnitFormula("km") { y, z -> y * 2560 + z * 10.0 },
        38 to UnitFormula("°KW") { y, z -> (z - 128) * 0.001 * y },
        39 to UnitFormula("mg/str") { y, z -> z / 256.0 * y },
        40 to UnitFormula("A") { y, z -> z * 0.1 + 25.5 * y - 400 },
        41 to UnitFormula("Ah") { y, z -> z + y * 255 },
        42 to UnitFormula("kW") { y, z -> z * 0.1 + 25.5 * y - 400 },
        43 to UnitFormula("V") { y, z -> z * 0.1 + 25.5 * y },
        47 to UnitFormula("ms") { y, z -> (z - 128) * y },
        48 to UnitFormula("") { y, z -> z + y * 255 },
        49 to UnitFormula("mg/str") { y, z -> y * z / 40.0 },
        50 to UnitFormula("mbar") { y, z -> if (y == 0.0) (z - 128) / 0.01 else (z - 128) / (0.01 * y) },
        51 to UnitFormula("mg/str") { y, z -> (z - 128) / 255.0 * y },
        52 to UnitFormula("Nm") { y, z -> z * 0.02 * y - y },
        53 to UnitFormula("g/s") { y, z -> (256 * (z - 128) + y) / 180.0 },
        54 to UnitFormula("") { y, z -> 256 * y + z },
        55 to UnitFormula("s") { y, z -> y * z / 200.0 },
        59 to UnitFormula("") { y, z -> (256 * y + z) / 32768.0 },
        60 to UnitFormula("s") { y, z -> (256 * y + z) * 0.01 },
        61 to UnitFormula("") { y, z -> if (y == 0.0) z - 128 else (z - 128) / y },
        62 to UnitFormula("s") { y, z -> 0.256 * y * z },
        64 to UnitFormula("Ω") { y, z -> y + z },
        65 to UnitFormula("mm") { y, z -> 0.01 * y * (z - 127) },
        66 to UnitFormula("V") { y, z -> y * z / 511.12 },
        67 to UnitFormula("°") { y, z -> signedWord(y, z) * 2.5 },
        68 to UnitFormula("°/s") { y, z -> signedWord(y, z) / 7.365 },
        69 to UnitFormula("bar") { y, z -> signedWord(y, z) * 0.3254 },
        70 to UnitFormula("m/s²") { y, z -> signedWord(y, z) * 0.192 },
        71 to UnitFormula("cm") { y, z -> y * z.toDouble() },
        72 to UnitFormula("V") { y, z -> (y * 255 + z * (211 - y)) / 4080.0 },
        73 to UnitFormula("Ω") { y, z -> y * z * 0.01 },
        74 to UnitFormula("mon") { y, z -> y * z * 0.1 },
        76 to UnitFormula("kΩ") { y, z -> y * 255 + z.toDouble() },
        77 to UnitFormula("V") { y, z -> (255 * y + z * 60) / 4080.0 },
        78 to UnitFormula("/s") { y, z -> signedByte(z) * 1.819 },
        80 to UnitFormula("kΩ") { y, z -> (y * 256 + z) / 100.0 },
        81 to UnitFormula("°") { y, z -> signedWord(y, z) * 0.04375 },
        82 to UnitFormula("m/s²") { y, z -> signedWord(y, z) * 0.00981 },
        83 to UnitFormula("bar") { y, z -> signedWord(y, z) * 0.01 },
        84 to UnitFormula("m/s²") { y, z -> signedWord(y, z) * 0.0973 },
        85 to UnitFormula("°/s") { y, z -> signedWord(y, z) * 0.002865 },
        86 to UnitFormula("A") { y, z -> y * z * 0.1 },
        87 to UnitFormula("°/s") { y, z -> y * (z - 128) * 0.1 },
        88 to UnitFormula("kΩ") { y, z -> y * z * 0.01 },
        89 to UnitFormula("h") { y, z -> y * 256.0 + z },
        90 to UnitFormula("kg") { y, z -> y * z * 0.1 },
        91 to UnitFormula("°") { y, z -> y * (z - 128) * 0.1 },
        92 to UnitFormula("km") { y, z -> y.toDouble() * z },
        93 to UnitFormula("Nm") { y, z -> (z - 128) * y * 0.001 },
        94 to UnitFormula("Nm") { y, z -> y * (z - 128) * 0.1 },
        96 to UnitFormula("mbar") { y, z -> y * z * 0.1 },
        97 to UnitFormula("°C") { y, z -> (z - y) * 5.0 },
        98 to UnitFormula("/km") { y, z -> y * z * 0.1 },
        99 to UnitFormula("") { y, z -> signedWord(y, z) },
        100 to UnitFormula("bar") { y, z -> y * z * 0.1 },
        101 to UnitFormula("L/mm") { y, z -> y * z * 0.001 },
        102 to UnitFormula("mm") { y, z -> y * z * 0.1 },
        103 to UnitFormula("V") { y, z -> y + 0.05 * z },
        104 to UnitFormula("ml") { y, z -> (z - 128) * y * 0.2 },
        105 to UnitFormula("m") { y, z -> (z - 128) * y * 0.01 },
        106 to UnitFormula("km/h") { y, z -> (z - 128) * y * 0.1 },
        112 to UnitFormula("°") { y, z -> (z - 128) * y * 0.001 },
        113 to UnitFormula("") { y, z -> (z - 128) * y * 0.01 },
        114 to UnitFormula("m") { y, z -> (z - 128) * y.toDouble() },
        115 to UnitFormula("W") { y, z -> signedWord(y, z) },
        116 to UnitFormula("rpm") { y, z -> signedWord(y, z) },
        117 to UnitFormula("°C") { y, z -> (z - 64) * y * 0.01 },
        119 to UnitFormula("%") { y, z -> y * z * 0.01 },
        120 to UnitFormula("°") { y, z -> y * z * 1.41 },
        121 to UnitFormula("") { y, z -> 0.5 * (256 * z + y) },
        122 to UnitFormula("") { y, z -> (256 * z + y - 32768) * 0.01 },
        124 to UnitFormula("mA") { y, z -> z * y * 0.1 },
        125 to UnitFormula("dB") { y, z -> y - z.toDouble() },
        126 to UnitFormula("") { y, z -> z * y * 0.1 },
        128 to UnitFormula("rpm") { y, z -> z.toDouble() * y },
        129 to UnitFormula("%") { y, z -> z.toDouble() * y / 256.0 },
        130 to UnitFormula("A") { y, z -> z.toDouble() * y / 2560 },
        131 to UnitFormula("°") { y, z -> 0.5 * z.toDouble() * y - 30 },
        132 to UnitFormula("°") { y, z -> 0.5 * z.toDouble() * y },
        133 to UnitFormula("V") { y, z -> z.toDouble() * y / 256 },
        134 to UnitFormula("km/h") { y, z -> z.toDouble() * y },
        135 to UnitFormula("") { y, z -> z.toDouble() * y },
        137 to UnitFormula("ms") { y, z -> y * z * 0.01 },
        138 to UnitFormula("V") { y, z -> y * z * 0.001 },
        143 to UnitFormula("°") { y, z -> (z - 128) * y * 0.01 },
        144 to UnitFormula("L/h") { y, z -> y * z * 0.01 },
        145 to UnitFormula("L/100km") { y, z -> z * y * 0.01 },
        146 to UnitFormula("λ") { y, z -> 0.0001 * y * (z - 128) + 1 },
        148 to UnitFormula("") { y, z -> (z - 128) * y * 0.25 },
        149 to UnitFormula("°C") { y, z -> (z - 100) * y * 0.1 },
        150 to UnitFormula("g/s") { y, z -> (256 * z + y) / 180.0 },
        151 to UnitFormula("°KW") { y, z -> (z - 128) * y * 0.01 },
        152 to UnitFormula("mg/str") { y, z -> y * z * 0.025 },
        153 to UnitFormula("mg/str") { y, z -> (z - 128) * y / 255.0 },
        154 to UnitFormula("°") { y, z -> z * y.toDouble() },
        155 to UnitFormula("°") { y, z -> z * y * 0.01 - 90 },
        156 to UnitFormula("cm") { y, z -> 256 * y + z.toDouble() },
        157 to UnitFormula("cm") { y, z -> signedWord(y, z) },
        158 to UnitFormula("km/h") { y, z -> .01 * (y * 256 + z) },
        159 to UnitFormula("°C") { y, z -> .1 * (256 * (z - 127) + y) },
        162 to UnitFormula("°") { y, z -> y * z * 0.448 },
        165 to UnitFormula("mA") { y, z -> 256 * z + y.toDouble() - 32768 },
        166 to UnitFormula("°/s") { y, z -> signedWord(y, z) * 2.5 },
        167 to UnitFormula("mΩ") { y, z -> y * z * 0.001 },
        168 to UnitFormula("%") { y, z -> .01 * (256 * y + z) },
        169 to UnitFormula("mV") { y, z -> 200 + y * z },
        170 to UnitFormula("g") { y, z -> y * z.toDouble() / 2560 },
        171 to UnitFormula("g") { y, z -> y * z.toDouble() / 2560 },
        172 to UnitFormula("mg/km") { y, z -> z * y.toDouble() },
        173 to UnitFormula("mg/s") { y, z -> z * y.toDouble() * 0.1 },
        174 to UnitFormula("L/1000km") { y, z -> y * z * 0.01 },
        175 to UnitFormula("bar") { y, z -> y * z * 0.005 },
        176 to UnitFormula("ppm") { y, z -> y * z * 0.1 },
        177 to UnitFormula("Nm") { y, z -> 256 * (y - 128) + z.toDouble() },
        178 to UnitFormula("°/s") { y, z -> (256 * (y - 128) + z).toDouble() * 6 / 51 },
        179 to UnitFormula("") { y, z -> (y * 256 + z) * 10 },
        180 to UnitFormula("kg/h") { y, z -> y * z.toDouble() / 256 },
        181 to UnitFormula("mg/s") { y, z -> y * z * 0.001 },
    )

    /**
     * Reads z as a two's-complement 8-bit value: 0..127 stays as it is and 128..255 maps to
     * -128..-1. Example: 200 becomes -56. Formula 32 returns this directly, and formula 78
     * multiplies it by 1.819.
     */
    private fun signedByte(z: Double): Double = if (z >= 128) z - 256 else z

    // Знаковое 16-битное значение из старшего (y) и младшего (z) байтов
    private fun signedWord(y: Double, z: Double): Double {
        // y is the high byte and z the low byte, and both are truncated to Int. For bytes in
        // 0..255 the sum lies in 0..65535. Example: y = 0x01 and z = 0x2C give 300.
        val v = y.toInt() * 256 + z.toInt()
        // Values of 32768 or more wrap to negatives. Example: y = 0xFF and z = 0xFE give 65534,
        // which becomes -2; formula 67 then yields -2 * 2.5 = -5.0°.
        return (if (v >= 32768) v - 65536 else v).toDouble()
    }
}
