/*
 * Builds the field set for a power request from a PowerCar and a temperature string, then flattens
 * it into snake_case key/value pairs. build trims free-text fields, turns optional stage,
 * transmission and drivetrain values into their wire strings or empty strings, and normalizes the
 * temperature. The lang field is taken from the language manager.
 */
package com.talvitia.desktop.power

import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize

data class PowerRequestForm(
    val userName: String,
    val carLabel: String,
    val engineInfo: String,
    val modifications: String,
    val transmission: String,
    val drivetrain: String,
    val tires: String,
    val weight: String,
    val temperature: String,
    val lang: String = LanguageManager.languageCode,
) {
    /**
     * Key order is fixed. lang comes last, and by default it holds the language code read when the
     * form was constructed.
     */
    fun toPairs(): List<Pair<String, String>> = listOf(
        "user_name" to userName,
        "car_label" to carLabel,
        "engine_info" to engineInfo,
        "modifications" to modifications,
        "transmission" to transmission,
        "drivetrain" to drivetrain,
        "tires" to tires,
        "weight" to weight,
        "temperature" to temperature,
        "lang" to lang
    )

    companion object {
        fun build(car: PowerCar, temperature: String): PowerRequestForm {
            val trimmedTemperature = normalizeTemperature(temperature)
            val fullTitle = car.fullTitle
            // userName falls back to a localized generic name when the title is blank, while
            // carLabel keeps the title even if it is blank.
            return PowerRequestForm(
                userName = fullTitle.ifBlank { localize("Пользователь", "User") },
                carLabel = fullTitle,
                engineInfo = car.engine.trim(),
                modifications = car.stage?.wire ?: "",
                transmission = car.transmission?.wireCode ?: "",
                drivetrain = car.drivetrain?.wireCode ?: "",
                tires = car.tires.trim(),
                weight = car.weight.trim(),
                temperature = trimmedTemperature
            )
        }

        // Accepts inputs like "+25", "-3,5 °C"; returns whole degrees with sign, or "" if unparseable.
        fun normalizeTemperature(source: String): String {
            // Accepts an optional plus, hyphen or minus sign and one or two integer digits. Any
            // fraction after a dot or comma is dropped, and a trailing C needs a degree sign.
            // Three-digit values do not match.
            val match = Regex("""^\s*([+\-−]?)\s*(\d{1,2})(?:[.,]\d+)?\s*(?:°\s*[CС]?)?\s*$""")
                .matchEntire(source)
                ?: return ""
            // The fraction is truncated, not rounded, and leading zeros vanish, so "-3,5 °C" gives
            // 3 and "07" gives 7.
            val digits = match.groupValues[2].toInt()
            val sign = match.groupValues[1]
            // A plus sign is dropped, so "+25" gives "25", and a negative zero gives "0".
            return if (sign in setOf("-", "−") && digits != 0) "-$digits" else digits.toString()
        }
    }
}
