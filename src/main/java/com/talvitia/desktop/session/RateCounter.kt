/*
 * Counts sample calls made within the last second of the injected clock.
 */
package com.talvitia.desktop.session

/** Кольцо timestamp'ов в ns → reads-in-last-second под [nowNs]. */
class RateCounter(private val nowNs: () -> Long = System::nanoTime) {
    private val stamps = ArrayDeque<Long>()

    fun sample(): Double {
        val now = nowNs()
        stamps.addLast(now)
        return countRecent(now)
    }

    fun countRecent(now: Long): Double {
        // Only stamps more than 1e9 ns old are dropped, so a stamp exactly 1 s old still counts.
        while (stamps.isNotEmpty() && now - stamps.first() > 1_000_000_000L) stamps.removeFirst()
        return stamps.size.toDouble()
    }

    fun reset() = stamps.clear()
}
