/*
 * Builds the display text of a frozen diagnostic value, and of a timestamp in the system time zone
 * with its offset.
 */
package com.talvitia.desktop.dtc2

import com.talvitia.desktop.diagnostics.FrozenValue
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.NumberText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/** Локаль и общие форматтеры для зависимых от локали строк DTC UI. */
internal fun formatValue(v: FrozenValue): String {
    // A state wins unless it is blank or "—". NaN and infinite values fall through to the no-data
    // text, and trim drops the space an empty unit leaves.
    v.state?.takeIf { it.isNotBlank() && it != "—" }?.let { return it }
    v.value?.takeIf { it.isFinite() }?.let { return "${NumberText.formatOneDecimal(it)} ${v.unit}".trim() }
    return localize("Нет данных", "No data")
}

fun formatTimestamp(instant: Instant): String =
    instant.atZone(ZoneId.systemDefault())
        .format(DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss XXX"))
