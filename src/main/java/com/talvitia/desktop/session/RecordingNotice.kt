/*
 * A notice that expires 5 s after creation; remainingMs gives 3800 after 1.2 s and is clamped at
 * 0.
 */
package com.talvitia.desktop.session

internal data class RecordingNotice(val id: String, val saved: Boolean, val message: String, private val createdAtNs: Long = System.nanoTime()) {
    fun remainingMs(now: Long = System.nanoTime()): Long = (5_000L - ((now - createdAtNs).coerceAtLeast(0) / 1_000_000)).coerceAtLeast(0)
}
