package com.talvitia.desktop.account

import java.time.Instant
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class AccountManagerTest {
    private val backend = BackendConfig.create("https://auth.test/v1", "anon-key", "https://billing.test")!!
    private val stored = mutableMapOf<String, String>()
    private val store = object : SecureStore {
        override fun read(key: String) = stored[key]
        override fun write(key: String, value: String) { stored[key] = value }
        override fun delete(key: String) { stored.remove(key) }
    }
    private val calls = mutableListOf<HttpCall>()

    private fun tokens(access: String) =
        """{"access_token":"$access","refresh_token":"r-$access","expires_in":3600,"user":{"id":"u1","email":"a@b.test"}}"""

    private fun manager(answer: (HttpCall) -> HttpAnswer) =
        AccountManager(backend, store, { call -> calls += call; answer(call) }, dispatcher = Dispatchers.Unconfined)

    @Test
    fun emailCodeSignInStoresTheSessionAndRefusesAWrongCode(): Unit = runBlocking {
        val account = manager { call ->
            when {
                call.url.endsWith("/otp") -> HttpAnswer(200, "{}", null)
                call.url.endsWith("/verify") && "\"token\":\"123456\"" in call.body!! -> HttpAnswer(200, tokens("t1"), null)
                call.url.endsWith("/verify") -> HttpAnswer(403, """{"error":"otp_expired"}""", null)
                else -> HttpAnswer(200, """{"user_id":"u1","balance":12,"held":2}""", null)
            }
        }
        account.sendEmailCode(" A@B.test ")
        account.signInWithEmailCode("a@b.test", "123 456")
        assertEquals("https://auth.test/v1/otp", calls.first().url)
        assertEquals("anon-key", calls.first().headers["apikey"])
        // The code is sent with the platform's name.
        assertTrue("\"platform\":\"${System.getProperty("os.name")}\"" in calls[1].body!!)
        assertEquals("t1", AuthSession.parse(stored.getValue("session"))?.accessToken)
        assertEquals(AccountIdentity.SignedIn("a@b.test"), account.state.value.identity)
        assertEquals(Availability.Available(10), account.state.value.effectiveTokens)
        assertFailsWith<AuthError.InvalidCode> { account.signInWithEmailCode("a@b.test", "654321") }
    }

    @Test
    fun balanceRefusedAgainAfterATokenRefreshSignsOut(): Unit = runBlocking {
        stored["session"] = AuthSession("old", "r-old", Instant.now().plusSeconds(3600), "u1", null, "email").toJson()
        val account = manager { call ->
            if ("/token?grant_type=refresh_token" in call.url) HttpAnswer(200, tokens("t2"), null)
            else HttpAnswer(401, "", null)
        }
        account.restoreSession()
        val balanceCalls = calls.filter { it.url == "https://billing.test/entitlement" }
        assertEquals(listOf("Bearer old", "Bearer t2"), balanceCalls.map { it.headers["Authorization"] })
        assertEquals(AccountIdentity.Guest, account.state.value.identity)
        assertNull(stored["session"])
    }
}
