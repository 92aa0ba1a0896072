package com.talvitia.desktop.account

/**
 * The token balance as the account shows it: not known yet, being loaded, not available (a
 * failed refresh with no cache), or a known [Available.amount].
 */
sealed interface Availability {
    data object Unknown : Availability
    data object Loading : Availability
    data object Unavailable : Availability
    data class Available(val amount: Long) : Availability
}
