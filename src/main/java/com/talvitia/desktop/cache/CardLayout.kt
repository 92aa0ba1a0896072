package com.talvitia.desktop.cache

/**
 * Container for the full card-layout state: per-card live settings
 * plus the explicit dashboard order.
 *
 * @param cards Per-card live settings, keyed by the live preference
 *   key.
 * @param order User-ordered list of preference keys for display.
 */
data class CardLayout(
    val cards: Map<String, LiveCardSettings> = emptyMap(),
    val order: List<String> = emptyList()
)
