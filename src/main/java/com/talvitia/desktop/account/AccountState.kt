/*
 * Immutable snapshot of account data whose token balance and feature expirations count only while
 * the identity is SignedIn; any other identity reads as Unknown tokens and UNAVAILABLE features.
 */
package com.talvitia.desktop.account

import java.time.Instant

data class AccountState(
    val identity: AccountIdentity = AccountIdentity.Guest,
    private val tokens: Availability = Availability.Unknown,
    val featureExpirations: Map<String, Instant> = emptyMap(),
    val entitlement: EntitlementSnapshot? = null,
    val balanceStale: Boolean = false,
    val refreshing: Boolean = false,
    val configured: Boolean = false,
) {
    val effectiveTokens: Availability
        get() = if (identity is AccountIdentity.SignedIn) tokens else Availability.Unknown

    fun featureStatus(feature: String, now: Instant): EntitlementStatus {
        if (identity !is AccountIdentity.SignedIn) return EntitlementStatus.UNAVAILABLE
        val expiry = featureExpirations[feature] ?: return EntitlementStatus.UNAVAILABLE
        // An expiry exactly equal to now is not after it, so it reads as EXPIRED.
        return if (expiry.isAfter(now)) EntitlementStatus.ACTIVE else EntitlementStatus.EXPIRED
    }
}
