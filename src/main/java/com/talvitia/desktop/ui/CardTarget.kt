package com.talvitia.desktop.ui

import com.talvitia.desktop.cache2.KwpNames

/**
 * Describes the target of a settings panel — a group (by number),
 * an individual tile or a field.
 */
sealed interface CardTarget {
    val key: String
    /**
     * The key is formatted from number on every read, so Groups with equal numbers share a key.
     */
    data class Group(val number: Int) : CardTarget { override val key: String get() = KwpNames.formatKwp(this.number) }
    data class Tile(override val key: String) : CardTarget
    data class Field(override val key: String) : CardTarget
}
