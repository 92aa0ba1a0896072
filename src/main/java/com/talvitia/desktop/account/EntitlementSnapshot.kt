package com.talvitia.desktop.account

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The last-known entitlement, as read from an account response.
 */
data class EntitlementSnapshot(
    val userId: String,
    val balance: Long,
    val free: Long,
    val paid: Long,
    val held: Long,
    /** The wire `available`, or `balance - held` when absent,
     * clamped at 0. */
    val available: Long,
    val freeGrant: String?,
    /** When the response that produced this snapshot arrived. */
    val receivedAt: Instant,
    val powerCost: Long?,
    val dtcCost: Long?,
) {
    /**
     * Writes the keys that parse reads, so parse(toJson()) rebuilds the snapshot, apart from the
     * arrival-time precision noted below.
     */
    fun toJson(): String = buildJsonObject {
        put("user_id", userId)
        put("balance", balance)
        put("free", free)
        put("paid", paid)
        put("held", held)
        put("available", available)
        put("free_grant", parseElement(freeGrant))
        // Epoch seconds drop any fraction, so a stored snapshot comes back with receivedAt
        // truncated to whole seconds.
        put("received_at", receivedAt.epochSecond)
        // With neither cost set, `features` is left out. parse reads that as both costs unpriced.
        if (powerCost != null || dtcCost != null) {
            put("features", buildJsonArray {
                powerCost?.let { cost ->
                    addJsonObject {
                        put("code", "power_measurement")
                        put("cost", cost)
                    }
                }
                dtcCost?.let { cost ->
                    addJsonObject {
                        put("code", "dtc_analysis")
                        put("cost", cost)
                    }
                }
            })
        }
    }.toString()

    companion object Parser {
        /**
         * Parse an account response body into the snapshot.
         *
         * Returns null when the body is not a JSON object, or when
         * `balance` or `user_id` is missing.
         *
         * Optional fields:
         *   - `free` / `paid` / `held` absent → 0;
         *   - `free_grant` absent → no grant;
         *   - `available` absent → derived `balance - held`;
         *   - a per-feature `cost`: absent or not positive → unpriced.
         *
         * @param receivedAt when the response arrived.
         */
        fun parse(json: String, receivedAt: Instant): EntitlementSnapshot? {
            val root = parseObject(json) ?: return null
            // Read first so that `available` can be derived from it. Example: balance 100, held
            // 130 and no `available` gives -30, clamped to 0.
            val balance = root.getLong("balance") ?: return null
            val held = root.getLong("held") ?: 0L

            // A missing `user_id` returns null from inside the argument list, so no snapshot is
            // built.
            return EntitlementSnapshot(
                userId = root.getString("user_id") ?: return null,
                balance = balance,
                free = root.getLong("free") ?: 0L,
                paid = root.getLong("paid") ?: 0L,
                held = held,
                available = (root.getLong("available") ?: (balance - held))
                    .coerceAtLeast(0L),
                freeGrant = root.getString("free_grant"),
                receivedAt = receivedAt,
                powerCost = root.findFeatureCost("power_measurement"),
                dtcCost = root.findFeatureCost("dtc_analysis"),
            )
        }

        /** The `cost` of the first listed feature with [code] that has
         *  one, or null when `features` is absent, no such cost exists,
         *  or that cost is not positive. */
        private fun JsonObject.findFeatureCost(code: String): Long? {
            // A `features` value that is not an array counts as absent. Entries that are not
            // objects are skipped.
            val features = get("features") as? JsonArray ?: return null
            // The first matching entry that has a cost decides. If that cost is 0, the feature is
            // unpriced even when a later entry has a positive cost.
            return features.firstNotNullOfOrNull { entry ->
                (entry as? JsonObject)
                    ?.takeIf { it.getString("code") == code }
                    ?.getLong("cost")
            }?.takeIf { it > 0 }
        }

        /** Reads a stored snapshot, taking the arrival time from its
         *  `received_at` epoch seconds. Null when that is missing. */
        fun parse(json: String): EntitlementSnapshot? {
            val root = parseObject(json) ?: return null
            // The stored form needs `received_at`; an account response does not. The text is
            // parsed twice: here and again in the two-argument parse.
            val epoch = root.getLong("received_at") ?: return null
            return parse(json, Instant.ofEpochSecond(epoch))
        }
    }
}
