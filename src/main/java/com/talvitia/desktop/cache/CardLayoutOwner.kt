package com.talvitia.desktop.cache

/**
 * Identity of a card-layout file.
 *
 * @param id Owner identifier.
 * @param vinTail Tail of the vehicle VIN, suitable for user-facing
 *   display.
 * @param savedAtMs Capture timestamp in milliseconds.
 * @param cards Count of cards recorded for the owner.
 */
data class CardLayoutOwner(
    val id: String,
    val vinTail: String,
    val savedAtMs: Long,
    val cards: Int
)
