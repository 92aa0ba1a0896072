/*
 * The same no-argument wiring to sendCode as SendCodeAction, but its account parameter is typed as
 * com.talvitia.desktop.account.AccountService itself, not AccountManager imported under that name.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.account.AccountService
import kotlinx.coroutines.CoroutineScope

// Bound reference to sendCode with the dialog's captured state.
internal class SendCodeFunction(
    private val account: AccountService,
    private val email: MutableState<String>,
    private val useTelegram: MutableState<Boolean>,
    private val telegram: MutableState<String>,
    private val telegramId: MutableState<Int>,
    private val scope: CoroutineScope,
    private val sendBusy: MutableState<Boolean>,
    private val accountMsg: MutableState<String>,
) : () -> Unit {
    /**
     * Arguments are positional, so their order must stay account, email, useTelegram, telegram,
     * telegramId, scope, busy flag, message.
     */
    override fun invoke() {
        sendCode(account, email, useTelegram, telegram, telegramId, scope, sendBusy, accountMsg)
    }
}
