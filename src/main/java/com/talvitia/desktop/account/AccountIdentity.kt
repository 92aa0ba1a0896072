/*
 * Models an account identity as loading, guest, or signed in with a display name.
 */
package com.talvitia.desktop.account

sealed interface AccountIdentity {
    data object Loading : AccountIdentity
    data object Guest : AccountIdentity
    data class SignedIn(val displayName: String) : AccountIdentity
}
