/*
 * Turns a nullable double into display text. It uses either a caller-supplied formatter or a fixed
 * number of decimals in US locale, and also builds progressively shorter variants of the same
 * value.
 */
package com.talvitia.desktop.cache

import java.util.Locale

object NumberFormatter {
    // Варианты записи: сначала исходная, затем с постепенно уменьшающимся
    // числом знаков после точки; повторы отбрасываются.
    fun formatCandidates(
        value: Double?,
        decimals: Int?,
        platformFormat: (Double) -> String,
    ): List<String> {
        if (value == null || !value.isFinite()) return listOf("—")
        val base = format(value, decimals, platformFormat)
        // Counts the characters after the first dot, or 0 if there is none. Example: 3.14159 with
        // decimals 3 gives 3.142, then 3.14, 3.1 and 3.
        val baseDecimals = base.substringAfter('.', "").length
        val candidates = (baseDecimals - 1 downTo 0).map { digits ->
            format(value, digits, platformFormat)
        }
        return (listOf(base) + candidates).distinct()
    }

    fun format(value: Double?, decimals: Int?, platformFormat: (Double) -> String): String {
        if (value == null || !value.isFinite()) return "—"
        val result = if (decimals == null) {
            platformFormat(value)
        } else {
            String.format(Locale.US, "%.${decimals}f", value)
        }
        // Отрицательный нуль показывается без минуса.
        return if (result == "-0" || result.matches(Regex("-0\\.0+"))) {
            result.removePrefix("-")
        } else {
            result
        }
    }
}
