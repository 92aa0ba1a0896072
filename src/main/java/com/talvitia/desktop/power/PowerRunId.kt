/*
 * Identifies a power run by a random UUID plus a retry counter from 0 to 999. `toKey` writes it as
 * the lowercase UUID, followed by ":rN" when the retry is nonzero, and `parse` reads that form
 * back.
 */
package com.talvitia.desktop.power

import java.util.Locale
import java.util.UUID

data class PowerRunId(
    private val base: UUID = UUID.randomUUID(),
    private val retry: Int = 0,
) {
    init {
        require(retry in 0..999)
    }

    fun toKey(): String {
        val lower = base.toString().lowercase(Locale.ROOT)
        return if (retry == 0) lower else "$lower:r$retry"
    }

    fun nextRetry(): PowerRunId =
        if (retry < 999) PowerRunId(base, retry + 1) else PowerRunId()

    companion object {
        private val PATTERN = Regex(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}(:r[1-9][0-9]{0,2})?$",
        )

        fun parse(raw: String): PowerRunId? {
            // The pattern rejects uppercase, ":r0" and leading zeros, matching exactly what
            // `toKey` emits.
            if (!PATTERN.matches(raw)) return null
            val parts = raw.split(":", limit = 2)
            val uuid = UUID.fromString(parts[0])
            val retry = parts.getOrNull(1)?.removePrefix("r")?.toInt() ?: 0
            return PowerRunId(uuid, retry)
        }
    }
}
