/*
 * A suspend callback that signs the wrapped account service out when invoked.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.account.AccountManager as AccountService

internal class AccountLoadLambda(private val account: AccountService) : suspend () -> Unit {
    override suspend fun invoke() {
        account.signOut()
    }
}
