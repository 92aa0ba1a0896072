/*
 * Millisecond settings for protocol detection, with defaults from 200 to 10,000.
 */
package com.talvitia.desktop.diagnostics

data class ProtocolDetectionTiming(
    val rawMs: Int = 1_000,
    val confirmationMs: Int = 1_000,
    val windowMs: Int = 200,
    val fallbackBudgetMs: Int = 10_000,
)
