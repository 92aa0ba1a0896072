/*
 * A suspend callback that signs in with an email and a code taken from two state holders.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.account.AccountManager as AccountService

internal class SignInLambda(
    private val account: AccountService,
    private val emailState: MutableState<String>,
    private val codeState: MutableState<String>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Both values are read when invoked, not at construction, so later edits to the fields are
        // picked up.
        val email = readAccountName(emailState)
        val code = readAccountLabel(codeState)
        account.signInWithEmailCode(email = email, code = code)
    }
}
