package com.talvitia.desktop.cache

/**
 * The latest live readings of the shown cards, as display text keyed by field number.
 */
data class LiveSnapshot(val values: Map<Int, String> = emptyMap())
