/*
 * Describes one log column: its name, optional pid, unit, source and route identifiers, its value
 * kind, and for status columns a map from integer codes to labels.
 */
package com.talvitia.desktop.log

import com.talvitia.desktop.diagnostics.ValueKind

data class LogColumn(
    val name: String,
    val pid: String?,
    val unit: String?,
    val kind: ValueKind = ValueKind.NUMBER,
    val ecu: Int? = null,
    val states: Map<Int, String> = emptyMap(),
    val source: String? = null,
    val route: String? = null,
    val decoderRevision: String? = null,
    val experimental: Boolean = false,
) {
    val isNumeric: Boolean get() = kind == ValueKind.NUMBER

    /**
     * Non-status values show as-is, with blank text as "—". Status values are parsed, truncated by
     * toInt and looked up in states, so "2.9" with {2:"On"} gives "On". Unparsable, non-finite or
     * unmapped values give "—".
     */
    fun formatValue(value: String): String = when {
        kind != ValueKind.STATUS -> value.ifBlank { "—" }
        else -> value.toDoubleOrNull()
            ?.takeIf(Double::isFinite)
            ?.toInt()
            ?.let(states::get)
            ?: "—"
    }
}
