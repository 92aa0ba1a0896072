/*
 * Builds and parses model keys made of KWP_ plus a three-digit zero-padded group, optionally
 * followed by an underscore and one field digit from 1 to 9; e.g. group 12, field 3 gives
 * KWP_012_3.
 */
package com.talvitia.desktop.cache2

import kotlin.text.Regex

object KwpNames {
    private val GROUP_PATTERN = Regex("^KWP_([0-9]{3})$")
    private val FIELD_PATTERN = Regex("^KWP_([0-9]{3})_([1-9])$")

    fun formatKwp(group: Int): String {
        return "KWP_${group.toString().padStart(3, '0')}"
    }

    fun formatField(group: Int, fieldId: Int): String {
        return "${formatKwp(group)}_$fieldId"
    }

    fun isFieldKey(key: String): Boolean {
        return FIELD_PATTERN.matches(key)
    }

    fun parseGroup(key: String): Int? {
        // Accepts both group and field keys, returning the group number either way.
        val match = GROUP_PATTERN.matchEntire(key) ?: FIELD_PATTERN.matchEntire(key)
        return match?.groupValues?.get(1)?.toInt()
    }

    fun parseField(key: String): Int? {
        val match = FIELD_PATTERN.matchEntire(key)
        return match?.groupValues?.get(2)?.toInt()
    }

    fun padGroup(group: Int): String {
        return group.toString().padStart(3, '0')
    }
}
