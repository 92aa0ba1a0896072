/*
 * Renders the account page: a header that shows who is signed in, the token balance and the
 * account actions, and a modal dialog for signing in with an e-mail code. The header collects
 * AccountManager state and holds a local flag that opens SignInDialog, and the dialog clears that
 * flag through onClose. The dialog keeps its own field and busy state, so each opening starts
 * empty. Sending a code and signing in both turn an AuthError into a localized message through
 * authErrorText, shown in the same message line.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.account.AccountIdentity
import com.talvitia.desktop.account.AccountManager
import com.talvitia.desktop.account.AuthError
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.theme.DesktopTheme
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The account row: who is signed in and the balance, with refresh and sign-out, or the button
 * that opens the e-mail code sign-in. In a build without accounts it only says so.
 */
@Composable
fun AccountHeader(account: AccountManager, modifier: Modifier = Modifier) {
    // Collected as Compose state, so every new AccountManager state recomposes the whole header.
    val state by account.state.collectAsState()
    // A local val, because a smart cast to SignedIn would not hold on a property read through the
    // delegated state.
    val identity = state.identity
    val scope = rememberCoroutineScope()
    // Kept across recompositions, but reset to closed whenever the header leaves composition.
    var signInOpen by remember { mutableStateOf(false) }
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(DesktopTheme.surfaceColor, RoundedCornerShape(14.dp))
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(AppIcons.accountIcon, contentDescription = null, modifier = Modifier.size(22.dp), tint = DesktopTheme.borderColor)
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                Text(
                    when {
                        // The configured check comes first, so a build without accounts says so
                        // even if an identity is present.
                        !state.configured -> localize("Аккаунт недоступен в этой сборке", "Account unavailable in this build")
                        identity is AccountIdentity.SignedIn -> identity.displayName
                        // Any identity that is neither SignedIn nor Loading, Guest included, falls
                        // through to "not signed in".
                        identity == AccountIdentity.Loading -> localize("Проверяем вход…", "Checking sign-in…")
                        else -> localize("Вход не выполнен", "Not signed in")
                    },
                    color = DesktopTheme.primaryVariantColor,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                )
                if (identity is AccountIdentity.SignedIn) {
                    Text(
                        localize("Доступно токенов: ${tokensText(state)}", "Tokens available: ${tokensText(state)}"),
                        color = DesktopTheme.onSurfaceColor,
                        fontSize = 13.sp,
                    )
                }
            }
            // A Loading identity matches neither branch, so no action button shows while sign-in
            // is being checked.
            if (state.configured && identity is AccountIdentity.SignedIn) {
                // Disabled while state.refreshing is set, so a second refresh cannot start during
                // one in progress.
                PowerButton(
                    title = localize("Обновить", "Refresh"),
                    enabled = !state.refreshing,
                    onClick = { scope.launch { AccountSyncLambda(account)() } },
                )
                PowerButton(
                    title = localize("Выйти", "Sign out"),
                    onClick = { scope.launch { AccountLoadLambda(account)() } },
                )
            } else if (state.configured && identity == AccountIdentity.Guest) {
                // Only raises the flag; the dialog itself is composed after the header's Column.
                PowerButton(title = localize("Войти", "Sign in"), primary = true, onClick = { signInOpen = true })
            }
        }
        if (identity is AccountIdentity.SignedIn) {
            Text(buildPurchaseText(), color = DesktopTheme.onSurfaceColor, fontSize = 11.sp)
        }
    }
    // SignInDialog is an AlertDialog, so it shows over the window even though it is composed
    // inside the header.
    if (signInOpen) {
        SignInDialog(account, onClose = { signInOpen = false })
    }
}

/** The e-mail code sign-in: send a code to the address, then sign in with the code. */
@Composable
private fun SignInDialog(account: AccountManager, onClose: () -> Unit) {
    // This scope belongs to the dialog, so its coroutines are cancelled once the dialog leaves
    // composition.
    val scope = rememberCoroutineScope()
    val email = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val sendBusy = remember { mutableStateOf(false) }
    val accountMsg = remember { mutableStateOf("") }
    var signingIn by remember { mutableStateOf(false) }
    // This build has no Telegram sign-in; SendCodeAction still carries these fields.
    val useTelegram = remember { mutableStateOf(false) }
    val telegram = remember { mutableStateOf("") }
    val telegramId = remember { mutableStateOf(0) }
    val sendCodeAction = SendCodeAction(account, email, useTelegram, telegram, telegramId, scope, sendBusy, accountMsg)
    val signIn = SignInLambda(account, email, code)
    // Outside clicks and Escape are ignored while a sign-in is pending, just as the Close button
    // is disabled then.
    AlertDialog(
        onDismissRequest = { if (!signingIn) onClose() },
        containerColor = DesktopTheme.primaryVariantColor,
        title = { Text(localize("Вход по коду из письма", "Sign in with an e-mail code")) },
        text = {
            Column(Modifier.widthIn(min = 360.dp, max = 460.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                AccountField(email, ComposableSingletonsAccountHeader.emailLabel)
                // Enabled only with a non-blank address and no send pending, which prevents
                // overlapping send requests.
                PowerButton(
                    title = localize("Отправить код", "Send code"),
                    enabled = email.value.isNotBlank() && !sendBusy.value,
                    onClick = sendCodeAction,
                )
                AccountField(code, ComposableSingletonsAccountHeader.emailCodeLabel)
                // The send result and sign-in errors share this line, and the most recent one
                // replaces the earlier text.
                if (accountMsg.value.isNotEmpty()) {
                    Text(accountMsg.value, color = DesktopTheme.onErrorColor, fontSize = 12.sp)
                }
            }
        },
        confirmButton = {
            PowerButton(
                title = localize("Войти", "Sign in"),
                enabled = code.value.isNotBlank() && !signingIn,
                primary = true,
                onClick = {
                    signingIn = true
                    scope.launch {
                        // Only AuthError is caught here; any other exception leaves this block
                        // uncaught after the finally step runs.
                        try {
                            signIn()
                            // The dialog closes only when signIn returns without throwing.
                            onClose()
                        } catch (error: AuthError) {
                            accountMsg.value = authErrorText(error)
                        } finally {
                            // Runs on success as well, clearing the flag of a dialog that is
                            // already closing.
                            signingIn = false
                        }
                    }
                },
            )
        },
        dismissButton = {
            TextButton(onClick = onClose, enabled = !signingIn, content = ComposableSingletonsAccountHeader.closeButtonText)
        },
    )
}

@Composable
private fun AccountField(text: MutableState<String>, label: @Composable () -> Unit) {
    // Each keystroke writes straight back into the shared MutableState, so the buttons' enabled
    // checks see the current text.
    OutlinedTextField(
        value = text.value,
        onValueChange = { text.value = it },
        label = label,
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        colors = accountTextFieldColors(),
    )
}

/**
 * Sends the sign-in code to the address in [email]. [sendBusyState] stays true until the answer
 * is in, and [accountMsgState] then tells the outcome. Only the e-mail path exists in this build:
 * [useTelegram], [telegram] and [telegramId] are not read.
 */
internal fun sendCode(
    account: AccountManager,
    email: MutableState<String>,
    useTelegram: MutableState<Boolean>,
    telegram: MutableState<String>,
    telegramId: MutableState<Int>,
    sendScope: CoroutineScope,
    sendBusyState: MutableState<Boolean>,
    accountMsgState: MutableState<String>,
) {
    // Set before launch rather than inside the coroutine, so the Send button turns off at once and
    // a quick second click cannot send again.
    sendBusyState.value = true
    sendScope.launch {
        // The address is read when the coroutine runs, not when the button was clicked.
        val address = readAccountName(email)
        // The whole try is an expression: the message becomes the success text or the error text,
        // and the finally block does not change it.
        accountMsgState.value = try {
            account.sendEmailCode(address)
            // Trimmed only for display; the untrimmed text is what goes to sendEmailCode.
            localize("Код отправлен на ${address.trim()}", "The code was sent to ${address.trim()}")
        } catch (error: AuthError) {
            authErrorText(error)
        } finally {
            // Cleared in finally, so the button turns back on after any exception or cancellation
            // too.
            sendBusyState.value = false
        }
    }
}

/** The e-mail as typed; AccountManager trims and checks it. */
internal fun readAccountName(email: MutableState<String>): String = email.value

/** The code as typed; AccountManager drops its spaces and checks it. */
internal fun readAccountLabel(code: MutableState<String>): String = code.value

/** What the sign-in form says for an [AuthError]. */
internal fun authErrorText(error: AuthError): String = when (error) {
    is AuthError.InvalidEmail -> localize("Проверьте адрес почты", "Check the e-mail address")
    is AuthError.InvalidCode -> localize("Неверный или устаревший код", "Wrong or expired code")
    is AuthError.RateLimited -> localize("Слишком много попыток. Повторите позже", "Too many attempts. Try again later")
    is AuthError.Unreachable -> localize("Нет связи с сервером", "No connection to the server")
    else -> localize("Не удалось войти: ${error.code}", "Could not sign in: ${error.code}")
}
