/*
 * Closed set of entitlement states; only Active carries an AuthSession value.
 */
package com.talvitia.desktop.account

sealed interface EntitlementState {
    class Active(val entitlement: AuthSession) : EntitlementState

    data object Unavailable : EntitlementState

    data object Dead : EntitlementState
}
