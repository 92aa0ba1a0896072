/*
 * Each outcome of a charge request is one case of a sealed interface, so a when expression over it
 * can cover every case without an else branch.
 */
package com.talvitia.desktop.power

/** Outcome of a charge request. */
sealed interface ChargeResult {
    /**
     * A successful charge may come back with no balance.
     */
    data class Ok(val requestId: Int, val balance: Long?) : ChargeResult
    data object InsufficientTokens : ChargeResult
    data object DailyCap : ChargeResult
    /**
     * The retry delay may be null, so the caller has to choose its own wait.
     */
    data class RateLimited(val retryAfterSeconds: Int?) : ChargeResult
    data object DuplicateRun : ChargeResult
    data object HoldExpired : ChargeResult
    data object AuthRequired : ChargeResult
    data object Unanswered : ChargeResult
    data class BillingUnavailable(val retryAfterSeconds: Int?) : ChargeResult
    data object Network : ChargeResult
    data class Failed(val code: String) : ChargeResult
}
