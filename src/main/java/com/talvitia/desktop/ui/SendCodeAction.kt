/*
 * Packages the account service, the dialog's field states, a coroutine scope and two status
 * holders as a no-argument callback, so a button can start sending the code without capturing them
 * itself. The MutableState holders are passed whole, not their values, so sendCode can read and
 * write the current values at the moment of the click.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.account.AccountManager as AccountService
import kotlinx.coroutines.CoroutineScope

// Bound reference to sendCode with the dialog's captured state.
internal class SendCodeAction(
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
     * Named arguments map scope, sendBusy and accountMsg onto sendCode's sendScope, sendBusyState
     * and accountMsgState.
     */
    override fun invoke() {
        sendCode(
            account = account,
            email = email,
            useTelegram = useTelegram,
            telegram = telegram,
            telegramId = telegramId,
            sendScope = scope,
            sendBusyState = sendBusy,
            accountMsgState = accountMsg,
        )
    }
}
