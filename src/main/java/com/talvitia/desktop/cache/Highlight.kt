package com.talvitia.desktop.cache

/**
 * Sets how much of a card an alert highlights.
 */
enum class Highlight {
    /** Highlight just the value. */
    VALUE,
    /** Highlight the cell. */
    CELL,
    /** Highlight the whole card. */
    CARD
}
