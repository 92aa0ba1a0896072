/*
 * Immutable snapshot of the power-requests screen: the list, load flags, sign-out status and an
 * error message.
 */
package com.talvitia.desktop.power

data class PowerRequestsState(
    val requests: List<PowerRequest> = emptyList(),
    val loaded: Boolean = false,
    val loading: Boolean = false,
    val signedOut: Boolean = false,
    val error: String? = null,
)
