package com.talvitia.desktop.cache

/**
 * Alert state for a card.
 */
enum class AlertState {
    /** No alert for this card. */
    NORMAL,
    /** At least one bound's threshold is exceeded this tick. */
    FIRED,
    /**
     * A bound is still held on inside its dead-band although the
     * value is no longer past the threshold.
     */
    HOLDING
}
