/*
 * Formats a PID value as text. Selected PIDs get up to six decimals with trailing zeros trimmed,
 * and the rest get one decimal through NumberText.
 */
package com.talvitia.desktop.session

import com.talvitia.desktop.diagnostics.StandardPidFields
import java.util.Locale

internal object ValueFormatter {
    private val integerLikePids = setOf(
        "25", "26", "27", "28", "29", "2A", "2B", "35", "36", "37", "39", "3A", "3B", "66",
        "6B", "70", "79", "7A", "7B", "7C", "87", "9D", "9E"
    )

    fun format(pid: String, value: Double?): String {
        if (value == null || !value.isFinite()) return ""
        val decimals = pid in StandardPidFields.fullNames || '.' in pid || pid in integerLikePids
        return if (decimals) {
            // For example, 12.5 becomes "12.500000" and then "12.5", 3.0 becomes "3", and tiny
            // negatives end as "-0", which is shown as "0".
            String.format(Locale.US, "%.6f", value)
                .trimEnd('0')
                .trimEnd('.')
                .let { if (it == "-0") "0" else it }
        } else {
            NumberText.formatOneDecimal(value)
        }
    }
}
