/*
 * Converts values between units of the same physical category and lists the units a value may
 * switch to. Linear units go through a factor to the category's base unit, while °C and °F use a
 * formula. Both convert and preferredUnit rely on areConvertible, so a unit outside every category
 * is never converted.
 */
package com.talvitia.desktop.cache

object UnitConverter {
    // Каждая единица задана множителем к базовой единице своей группы
    // (давление — к кПа, скорость — к км/ч, расход воздуха — к г/с,
    // объёмный расход топлива — к л/ч, момент — к Нм); °C/°F — частный
    // случай, для которого единого множителя нет.
    private val unitFactors = mapOf(
        "kPa" to 1.0,
        "mbar" to 0.1,
        "hPa" to 0.1,
        "bar" to 100.0,
        "Pa" to 0.001,
        "psi" to 6.894757293168,
        "km/h" to 1.0,
        "mph" to 1.609344,
        "km" to 1.0,
        "mi" to 1.609344,
        "g/s" to 1.0,
        "kg/h" to 1.0 / 3.6,
        "lb/min" to 7.559872833333333,
        "L/h" to 1.0,
        "l/h" to 1.0,
        "gal/h" to 3.785411784,
        "Nm" to 1.0,
        "lb·ft" to 1.3558179483314003,
    )

    /**
     * Lookup scans the entries in order, so a unit listed twice would resolve to the first
     * category. Each non-temperature unit needs a key in unitFactors, because convert uses
     * getValue.
     */
    private enum class UnitCategory(val units: List<String>) {
        PRESSURE(listOf("kPa", "mbar", "bar", "hPa", "Pa", "psi")),
        TEMPERATURE(listOf("°C", "°F")),
        SPEED(listOf("km/h", "mph")),
        DISTANCE(listOf("km", "mi")),
        MASS_FLOW(listOf("g/s", "kg/h", "lb/min")),
        FUEL_FLOW(listOf("L/h", "l/h", "gal/h")),
        TORQUE(listOf("Nm", "lb·ft")),
    }

    private fun findCategory(unit: String): UnitCategory? =
        UnitCategory.entries.firstOrNull { unit in it.units }

    // Варианты выбора — первой идёт сама единица, дальше остальные единицы
    // той же категории; равнозначные написания (l/h и L/h, hPa и mbar)
    // не повторяются.
    fun convertibleUnits(unit: String): List<String> {
        // Example: mbar gives [mbar, kPa, bar, Pa, psi]. hPa is dropped only because the unit is
        // mbar, so kPa still lists both mbar and hPa.
        val category = findCategory(unit) ?: return emptyList()
        return buildList {
            add(unit)
            addAll(
                category.units.filter { candidate ->
                    candidate != unit &&
                        !(candidate == "l/h" && unit == "L/h") &&
                        !(candidate == "L/h" && unit == "l/h") &&
                        !(candidate == "hPa" && unit == "mbar") &&
                        !(candidate == "mbar" && unit == "hPa")
                },
            )
        }
    }

    /**
     * && binds tighter than ||. Identical strings are therefore convertible even when unknown,
     * such as rpm to rpm, but rpm and % are not, because both categories are null.
     */
    fun areConvertible(fromUnit: String, toUnit: String): Boolean =
        fromUnit == toUnit || findCategory(fromUnit) == findCategory(toUnit) && findCategory(fromUnit) != null

    fun convert(value: Double, fromUnit: String, toUnit: String): Double {
        if (fromUnit == toUnit || !areConvertible(fromUnit, toUnit)) return value
        return if (findCategory(fromUnit) == UnitCategory.TEMPERATURE) {
            // The units differ here, so anything not targeting °F means °F to °C: 100 °C gives 212
            // °F, and back.
            if (toUnit == "°F") value * 9 / 5 + 32 else (value - 32) * 5 / 9
        } else {
            // Example: 2 bar to psi is 2 × 100 / 6.8948 ≈ 29.0.
            value * unitFactors.getValue(fromUnit) / unitFactors.getValue(toUnit)
        }
    }

    fun preferredUnit(fromUnit: String, preference: LiveCardSettings): String {
        val preferredUnit = preference.unit
        return if (preferredUnit != null && preferredUnit != fromUnit && areConvertible(fromUnit, preferredUnit)) {
            preferredUnit
        } else {
            fromUnit
        }
    }

    // Шаг изменения значения для единицы.
    fun stepSize(unit: String): Double = when (unit) {
        "hPa", "mbar" -> 50.0
        "bar" -> 0.05
        "kPa" -> 1.0
        "Pa" -> 100.0
        "psi" -> 1.0
        "°C", "°F" -> 1.0
        "km/h" -> 5.0
        "mph" -> 5.0
        "km" -> 1.0
        "mi" -> 1.0
        "rpm" -> 100.0
        "%" -> 1.0
        "V" -> 0.1
        "λ" -> 0.01
        "Nm" -> 5.0
        "lb·ft" -> 5.0
        "g/s" -> 1.0
        "kg/h" -> 5.0
        "lb/min" -> 0.1
        "l/h", "L/h" -> 1.0
        "gal/h" -> 0.1
        else -> 1.0
    }
}
