/*
 * Holds a card's alert settings, with two bounds that are switched on independently.
 */
package com.talvitia.desktop.cache

/**
 * Alert threshold block for a card.
 */
data class CardAlert(
    val enabled: Boolean = false,
    val unit: String = "",
    val above: CardBound = CardBound(),
    val below: CardBound = CardBound(),
    val highlight: Highlight = Highlight.CELL,
    val sound: Boolean = false
) {
    /**
     * True only when the alert is enabled and at least one bound is on.
     */
    fun isTriggered(): Boolean = enabled && (above.on || below.on)
}
