/*
 * Outcome of an entitlement request: a parsed snapshot, a rejected token, or a failure code.
 */
package com.talvitia.desktop.account

internal sealed interface EntitlementResult {
    class Success(val entitlement: EntitlementSnapshot) : EntitlementResult
    data object Unauthorized : EntitlementResult
    class Failure(val code: String) : EntitlementResult
}
