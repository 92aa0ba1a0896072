/*
 * Gives access and refresh tokens through suspending calls.
 */
package com.talvitia.desktop.power

/** Supplies auth tokens. */
interface TokenSource {
    suspend fun getAccessToken(): String
    suspend fun getRefreshToken(): String
}
