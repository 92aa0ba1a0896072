/*
 * Lists fuel types with Russian and English labels and a lowercase alias used for parsing.
 */
package com.talvitia.desktop.dtc

import com.talvitia.desktop.locale.localize

enum class FuelType(
    private val russianName: String,
    private val englishName: String,
    private val alias: String,
) {
    GASOLINE("Бензин", "Gasoline", "бензин"),
    DIESEL("Дизель", "Diesel", "дизель"),
    HYBRID("Гибрид", "Hybrid", "гибрид");

    fun displayName(): String = localize(russianName, englishName)

    companion object FuelTypeParser {
        // Input is trimmed and lowercased, then matched against the constant name or the alias,
        // e.g. " Diesel " or "дизель" gives DIESEL; anything else returns null.
        fun parse(raw: String): FuelType? {
            val value = raw.trim().lowercase()
            return FuelType.entries.firstOrNull { type ->
                type.name.lowercase() == value || type.alias == value
            }
        }
    }
}
