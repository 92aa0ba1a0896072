/*
 * A suspend callback that asks the account service to refresh its balance.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.account.AccountManager as AccountService

internal class AccountSyncLambda(private val account: AccountService) : suspend () -> Unit {
    override suspend fun invoke() {
        account.refreshBalance()
    }
}
