/*
 * Lists transmission types with Russian and English labels and maps free-form descriptions to a
 * type by keyword.
 */
package com.talvitia.desktop.dtc

import com.talvitia.desktop.locale.localize

enum class TransmissionType(
    private val russianName: String,
    private val englishName: String,
) {
    AUTOMATIC("Автомат", "Automatic"),
    MANUAL("Механика", "Manual"),
    ROBOTIC("Робот", "Robotic"),
    CVT("Вариатор", "CVT"),
    DSG("DSG", "DSG");

    fun displayName(): String = localize(russianName, englishName)

    companion object TransmissionParser {
        fun parse(raw: String): TransmissionType? {
            val value = raw.trim().lowercase()
            // Checks run in order and the first hit wins. "dual clutch" is therefore DSG before
            // "robot" is tested, and "automated manual" is ROBOTIC before the plain "manual" and
            // "auto" checks. For example, "7-speed DCT" gives ROBOTIC, "Automatic" gives
            // AUTOMATIC, and unmatched text gives null.
            return when {
                value.contains("cvt") -> CVT
                value.contains("dsg") ||
                    value.contains("dual clutch") ||
                    value.contains("s tronic") ||
                    value.contains("direct shift") -> DSG
                value.contains("robot") ||
                    value.contains("dct") ||
                    value.contains("automated manual") -> ROBOTIC
                value.contains("manual") -> MANUAL
                value.contains("auto") -> AUTOMATIC
                else -> null
            }
        }
    }
}
