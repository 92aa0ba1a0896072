/*
 * Runs the email-code sign-in flow of AccountHeader against an AccountManager. A lambda answers
 * its HTTP calls, and an in-memory map serves as its secure storage. The UI steps type the email,
 * request the code, type the code and sign in. The test then checks the shown account and balance
 * and signs out.
 */
package com.talvitia.desktop.ui

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talvitia.desktop.account.AccountManager
import com.talvitia.desktop.account.BackendConfig
import com.talvitia.desktop.account.HttpAnswer
import com.talvitia.desktop.account.SecureStore
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import kotlin.test.Test
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

@OptIn(ExperimentalTestApi::class)
class AccountHeaderTest {
    /**
     * Map behind the fake SecureStore. Each new test instance starts with it empty.
     */
    private val stored = mutableMapOf<String, String>()
    private val store = object : SecureStore {
        override fun read(key: String) = stored[key]
        override fun write(key: String, value: String) { stored[key] = value }
        override fun delete(key: String) { stored.remove(key) }
    }

    @Test
    fun signInWithAnEmailCodeShowsTheAccountAndBalanceThenSignOut() = runComposeUiTest {
        LanguageManager.setLanguage(Language.EN)
        val account = AccountManager(
            BackendConfig.create("https://auth.test/v1", "anon-key", "https://billing.test"),
            store,
            { call ->
                when {
                    call.url.endsWith("/verify") -> HttpAnswer(
                        200,
                        """{"access_token":"t1","refresh_token":"r1","expires_in":3600,"user":{"id":"u1","email":"a@b.test"}}""",
                        null,
                    )
                    call.url.endsWith("/entitlement") -> HttpAnswer(200, """{"user_id":"u1","balance":12,"held":2}""", null)
                    else -> HttpAnswer(200, "{}", null)
                }
            },
            dispatcher = Dispatchers.Unconfined,
        )
        runBlocking { account.restoreSession() }
        setContent { AccountHeader(account) }
        onNodeWithText("Sign in").performClick()
        onAllNodes(hasSetTextAction())[0].performTextInput("a@b.test")
        onNodeWithText("Send code").performClick()
        onNodeWithText("The code was sent to a@b.test").assertExists()
        onAllNodes(hasSetTextAction())[1].performTextInput("123456")
        onAllNodesWithText("Sign in").onLast().performClick()
        onNodeWithText("a@b.test").assertExists()
        // A balance of 12 with 2 held shows as 10 tokens available.
        onNodeWithText("Tokens available: 10").assertExists()
        onNodeWithText("Sign out").performClick()
        onNodeWithText("Not signed in").assertExists()
    }
}
