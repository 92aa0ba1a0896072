/*
 * Models a call result as either a value or one of several failure kinds.
 */
package com.talvitia.desktop.power

sealed interface Outcome<out T> {
    data class Ok<T>(val value: T) : Outcome<T>
    data object SignedOut : Outcome<Nothing>
    data object AccountUnavailable : Outcome<Nothing>
    data object NetworkError : Outcome<Nothing>
    /**
     * Carries a status number and a code string.
     */
    data class Refused(val status: Int, val code: String) : Outcome<Nothing>
}
