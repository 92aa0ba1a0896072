/*
 * Sorts log columns into measurement kinds by their unit text. Each kind has Russian and English
 * display names, picked by localize, and a set of lowercase unit spellings. fromUnitText maps a
 * column with no unit to OTHER. Otherwise it lowercases the unit, strips spaces and returns the
 * first kind in declaration order whose set contains that exact string, falling back to OTHER.
 */
package com.talvitia.desktop.log

import com.talvitia.desktop.locale.localize

enum class MeasureUnit(
    private val ruName: String,
    private val enName: String,
    val units: Set<String>
) {
    TEMPERATURE("Температуры", "Temperatures", setOf("°c", "°f")),
    PRESSURE("Давление", "Pressure", setOf("bar", "kpa", "hpa", "mbar", "pa", "psi", "mpa")),
    SPEED("Скорость / RPM", "Speed / RPM", setOf("rpm", "km/h", "mph", "m/s", "/min", "1/min", "min⁻¹")),
    VOLTAGE("Напряжение", "Voltage", setOf("v", "mv", "kv")),
    CURRENT("Ток", "Current", setOf("a", "ma")),
    POWER_ENERGY("Мощность / энергия", "Power / energy", setOf("w", "kw", "wh", "kwh")),
    CONCENTRATION("Концентрации", "Concentrations", setOf("ppm", "g/l", "mg/m3", "mg/m³", "mg/l")),
    INJECTION("Время впрыска", "Injection time", setOf("ms")),
    ANGLE("Углы", "Angles", setOf("°", "deg", "°btdc", "°atdc", "°kw")),
    PERCENT("Проценты", "Percent", setOf("%")),
    MASS_FLOW("Массовый расход", "Mass flow", setOf("g/s", "kg/h", "kg/hr", "g/h", "mg/str", "g/min", "mg/stroke")),
    DISTANCE("Расстояние", "Distance", setOf("km", "mi", "m", "mm")),
    FUEL("Топливо", "Fuel", setOf("l/h", "l/100km", "ml", "gal")),
    LAMBDA("Лямбда / AFR", "Lambda / AFR", setOf("afr", "λ", "lambda")),
    OTHER("Прочее", "Other", emptySet());

    val label: String get() = localize(ruName, enName)

    companion object {
        fun fromUnitText(column: LogColumn): MeasureUnit {
            val unit = column.unit ?: return OTHER
            // Only exact matches count: "k W" becomes "kw" and maps to POWER_ENERGY, while "deg C"
            // becomes "degc" and falls to OTHER.
            val normalized = unit.lowercase().replace(" ", "")
            return MeasureUnit.entries.firstOrNull { normalized in it.units } ?: OTHER
        }
    }
}
