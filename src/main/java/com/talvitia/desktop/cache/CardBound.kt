package com.talvitia.desktop.cache

/**
 * One bound on an alert — "above X" or "below X". Each bound has its
 * own enable flag so the two bounds can be enabled independently.
 */
data class CardBound(val on: Boolean = false, val value: Double = 0.0)
