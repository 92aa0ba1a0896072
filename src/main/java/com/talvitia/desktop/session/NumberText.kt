/*
 * Formats doubles through BigDecimal with half-up rounding; invalid input gives an empty string or
 * a dash.
 */
package com.talvitia.desktop.session

import java.math.BigDecimal
import java.math.RoundingMode

object NumberText {
    fun formatOneDecimal(value: Double?): String {
        if (value == null || !value.isFinite()) return ""
        val formatted = BigDecimal.valueOf(value)
            .setScale(1, RoundingMode.HALF_UP)
            .stripTrailingZeros()
        // A rounded zero, such as -0.04 becoming 0.0, prints as "0".
        return if (formatted.compareTo(BigDecimal.ZERO) == 0) "0" else formatted.toPlainString()
    }

    fun formatWholeNumber(value: Double): String {
        // Negative values also give the dash.
        if (!value.isFinite() || value < 0) return "—"
        return BigDecimal.valueOf(value)
            .setScale(0, RoundingMode.HALF_UP)
            .toPlainString()
    }
}
