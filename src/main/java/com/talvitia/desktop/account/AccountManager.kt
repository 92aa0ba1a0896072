package com.talvitia.desktop.account

import com.talvitia.desktop.account.SecureStore.SecureStoreException
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The desktop's account: the email code sign-in, the session and the
 * balance.
 *
 *  - No backend in this build: guest only.
 *  - A backend is set: the user signs in with an email code.
 *
 * Thread safety: session transitions are guarded by [mutex]; every
 * transition increments [sessionCounter] so a refresh started under an older
 * session cannot overwrite a newer one.
 */
class AccountManager(
    private val backend: BackendConfig?,
    private val store: SecureStore,
    httpTransport: HttpTransport = JavaHttpTransport(),
    private val onLog: (String) -> Unit = {},
    private val clock: () -> Instant = { Instant.now() },
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
    /** Supplies the platform name sent with the email code sign-in. */
    private val deviceIdProvider: () -> String = { System.getProperty("os.name") },
) {
    private val auth: AuthClient? =
        backend?.let { config -> AuthClient(config, httpTransport, clock) }

    private val entitlementClient: EntitlementClient? =
        backend?.let { config -> EntitlementClient(config, httpTransport, clock) }

    // With a backend, identity stays Loading until restoreSession settles it.
    private val _state = MutableStateFlow(
        AccountState(
            identity = if (backend == null) AccountIdentity.Guest else AccountIdentity.Loading,
            configured = backend != null,
        ),
    )
    val state: StateFlow<AccountState> = _state.asStateFlow()

    private val mutex = Mutex()

    /** The current session. Empty for a guest and after sign-out. */
    @Volatile
    private var current: AuthSession? = null

    /**
     * The number of session transitions. A refresh started by an old session
     * must not write a fresh balance or reanimate a sign-out, so every
     * transition increments it and the commit paths check it.
     */
    private val sessionCounter = AtomicLong()

    @Volatile
    private var lastBalanceRefresh: Instant? = null

    /** Restores the saved session at launch; the balance is shown from the cache. */
    suspend fun restoreSession() {
        if (backend == null) {
            onLog("[ACCOUNT] no backend in this build: account disabled")
            return
        }
        val stored: AuthSession? = withContext(dispatcher) { readSession() }
        if (stored == null) {
            _state.value = AccountState(configured = true)
            return
        }
        current = stored
        val cached = withContext(dispatcher) { readCachedEntitlement() }
        // A cache from a different user is ignored. Without one, tokens show Loading with stale
        // false until the refresh below finishes.
        val ownCache = cached?.takeIf { it.userId == stored.userId }
        setSignedIn(stored, ownCache, stale = ownCache != null)
        onLog("[ACCOUNT] stored session restored (${stored.provider})")
        refreshBalance()
    }

    suspend fun sendEmailCode(email: String) {
        val auth = auth ?: throw AuthError.NotConfigured()
        val normalized = normalizeEmail(email) ?: throw AuthError.InvalidEmail()
        wrapped("code request") { withContext(dispatcher) { auth.sendEmailCode(normalized) } }
    }

    suspend fun signInWithEmailCode(email: String, code: String) {
        val auth = auth ?: throw AuthError.NotConfigured()
        val normalized = normalizeEmail(email) ?: throw AuthError.InvalidEmail()
        // Whitespace is stripped first, so "123 456" is checked as "123456".
        val digits = code.filterNot { it.isWhitespace() }
        // Six to ten ASCII digits, with no other characters.
        if (!CODE_PATTERN.matches(digits)) throw AuthError.InvalidCode()

        val session = wrapped("sign-in") {
            withContext(dispatcher) {
                auth.verifyEmailCode(normalized, digits, platformName = deviceIdProvider())
            }
        }
        mutex.withLock {
            // The counter is incremented before the new session is installed. A balance refresh
            // still running for a prior account then fails its epoch check.
            sessionCounter.incrementAndGet()
            current = session
            withContext(dispatcher) {
                writeSession(session)
                // With the prior cache deleted, setSignedIn below gets no cache and shows the
                // balance as Loading until the refresh lands.
                safeDelete("entitlement") // the cache of the prior account
            }
        }
        setSignedIn(session, cached = null, stale = false)
        onLog("[ACCOUNT] signed in through email code")
        refreshBalance()
    }

    /**
     * Signs out on this computer. The session is cleared and the interface
     * switches at once; the server is told about it too, best effort.
     */
    suspend fun signOut() {
        // The session is captured under the lock, so the server logout targets exactly the session
        // that was cleared.
        val local = mutex.withLock {
            sessionCounter.incrementAndGet()
            val captured = current
            current = null
            withContext(dispatcher) { clearLocalSession() }
            captured
        }
        // Local state resets before the server call, so the interface switches even when the
        // logout request fails or hangs.
        _state.value = AccountState(configured = backend != null)
        onLog("[ACCOUNT] signed out on this computer")

        val auth = auth ?: return
        val session = local ?: return
        // Only AuthError is swallowed. Any other exception propagates after the local sign-out has
        // already completed.
        try {
            withContext(dispatcher) { auth.logout(session) }
        } catch (error: CancellationException) {
            throw error
        } catch (error: AuthError) {
            onLog("[ACCOUNT] server sign-out not acknowledged: ${error.code}")
        }
    }

    /** Refreshes the balance if the last refresh is older than [minimumInterval]. */
    suspend fun refreshIfStale(minimumInterval: Duration = Duration.ofMinutes(1)) {
        val last = lastBalanceRefresh
        // A null timestamp means no refresh has started yet, so one always runs.
        if (last != null && Duration.between(last, clock()) < minimumInterval) return
        refreshBalance()
    }

    /**
     * Refreshes the server balance. On a 401 the request is tried once more
     * with a refreshed session; a second refusal signs the account out
     * locally, other failures keep the cached balance.
     */
    suspend fun refreshBalance() {
        val client = entitlementClient ?: return
        val capturedSession = current ?: return
        // The epoch is captured before any network call. applyFreshBalance and signOutIfStale
        // compare against it so they only act on the session that started this refresh.
        val epoch = sessionCounter.get()
        // The time is stamped at the start, so a failed refresh also throttles refreshIfStale.
        // With the default one minute, a call 30 seconds after a failure returns without a
        // request.
        lastBalanceRefresh = clock()
        _state.update { it.copy(refreshing = true) }
        try {
            var result = withContext(dispatcher) { client.fetchEntitlement(this@AccountManager) }
            if (result is EntitlementResult.Unauthorized) {
                onLog("[ACCOUNT] balance: 401, one more try with a refreshed session")
                result = withContext(dispatcher) { client.fetchEntitlement(this@AccountManager, forceRefresh = true) }
            }
            when (result) {
                is EntitlementResult.Success -> applyFreshBalance(epoch, capturedSession, result.entitlement)
                EntitlementResult.Unauthorized -> {
                    onLog("[ACCOUNT] balance: the server refused the refreshed session")
                    // This only signs out if no session transition happened since the refresh
                    // started.
                    signOutIfStale(epoch)
                }
                is EntitlementResult.Failure -> failForRefresh("refused (${result.code})")
            }
        } catch (error: CancellationException) {
            throw error
        } catch (error: AuthError.SignedOut) {
            // SignedOut comes from a missing session or a refresh the auth server refused.
            signOutIfStale(epoch)
        } catch (error: AuthError) {
            failForRefresh(error.code)
        } finally {
            _state.update { it.copy(refreshing = false) }
        }
    }

    /**
     * Returns a valid access token, refreshing the session first when it
     * expires within [REFRESH_THRESHOLD]. Concurrent calls are serialized by
     * the mutex.
     */
    suspend fun getValidToken(): String = mutex.withLock {
        val session = current ?: throw AuthError.SignedOut()
        // More than 60 seconds left returns the current token as is. With 45 seconds left, or
        // already expired, the session is renewed.
        if (Duration.between(clock(), session.expiresAt) > REFRESH_THRESHOLD) {
            session.accessToken
        } else {
            refreshTokenLocked(session)
        }
    }

    /**
     * Forces a session refresh and returns the fresh token. The same
     * serialization path is used as in [getValidToken].
     */
    suspend fun getAccessToken(): String = mutex.withLock {
        val session = current ?: throw AuthError.SignedOut()
        refreshTokenLocked(session)
    }

    private suspend fun <T> wrapped(name: String, block: suspend () -> T): T = try {
        block()
    } catch (error: CancellationException) {
        throw error
    } catch (error: AuthError) {
        onLog("[ACCOUNT] $name failed: ${error.code}")
        throw error
    }

    /** Writes a fresh balance only under the same session and the same account. */
    private suspend fun applyFreshBalance(epoch: Long, session: AuthSession, snapshot: EntitlementSnapshot) {
        if (sessionCounter.get() != epoch) return
        if (current?.userId != session.userId) return
        // A snapshot for another user is neither cached nor shown.
        if (snapshot.userId != session.userId) {
            failForRefresh("snapshot of another account")
            return
        }
        withContext(dispatcher) { safeWrite("entitlement", snapshot.toJson()) }
        setSignedIn(session, snapshot, stale = false)
    }

    private suspend fun signOutIfStale(epoch: Long) {
        mutex.withLock {
            if (sessionCounter.get() != epoch) return
            sessionCounter.incrementAndGet()
            current = null
            withContext(dispatcher) { clearLocalSession() }
        }
        _state.value = AccountState(configured = true)
    }

    /** A refresh failed; the cache is shown, marked stale. A guest is untouched. */
    private fun failForRefresh(reason: String) {
        onLog("[ACCOUNT] balance refresh failed ($reason); showing the cache")
        // Without a snapshot, a signed-in user sees the balance as Unavailable rather than
        // Loading.
        _state.update { s ->
            if (s.identity !is AccountIdentity.SignedIn) s
            else s.copy(
                tokens = s.entitlement?.let { Availability.Available(it.available) }
                    ?: Availability.Unavailable,
                balanceStale = true,
            )
        }
    }

    private fun setSignedIn(session: AuthSession, cached: EntitlementSnapshot?, stale: Boolean) {
        _state.update { old ->
            val email = session.email ?: localize("Аккаунт", "Account")
            old.copy(
                identity = AccountIdentity.SignedIn(displayName = email),
                tokens = cached?.let { Availability.Available(it.available) } ?: Availability.Loading,
                entitlement = cached,
                balanceStale = stale,
                configured = true,
            )
        }
    }

    /**
     * Renews the session, single-flight. Calls queued behind a refresh reuse
     * the already refreshed session.
     */
    private suspend fun refreshTokenLocked(presented: AuthSession): String {
        val client = auth ?: throw AuthError.NotConfigured()
        val owner = current ?: throw AuthError.SignedOut()
        // already renewed for an earlier waiter
        if (owner.accessToken != presented.accessToken) return owner.accessToken

        // another instance may have rotated the refresh token in the store
        val persisted = withContext(dispatcher) { readSession() }
        // Another instance's session is adopted only for the same user and only when its refresh
        // token differs. If it still has more than REFRESH_THRESHOLD left, no server call is made.
        // Otherwise the adopted session is refreshed below.
        if (persisted != null && persisted.userId == owner.userId && persisted.refreshToken != owner.refreshToken) {
            current = persisted
            if (Duration.between(clock(), persisted.expiresAt) > REFRESH_THRESHOLD) {
                return persisted.accessToken
            }
        }
        val held = current ?: throw AuthError.SignedOut()

        return when (val outcome = withContext(dispatcher) { client.refresh(held) }) {
            is EntitlementState.Active -> {
                current = outcome.entitlement
                withContext(dispatcher) { writeSession(outcome.entitlement) }
                outcome.entitlement.accessToken
            }
            EntitlementState.Dead -> {
                onLog("[ACCOUNT] the auth server refused the session: signed out")
                // Bumping the counter here makes any balance refresh already in flight fail its
                // epoch check, so it cannot restore the balance of a dead session.
                sessionCounter.incrementAndGet()
                current = null
                withContext(dispatcher) { clearLocalSession() }
                // The state is reset here, inside the lock, because the SignedOut thrown below
                // leaves the caller no session to recover.
                _state.value = AccountState(configured = true)
                throw AuthError.SignedOut()
            }
            EntitlementState.Unavailable -> {
                onLog("[ACCOUNT] session refresh failed for now")
                throw AuthError.Unavailable()
            }
        }
    }

    // --- store ------------------------------------------------------------

    private fun readSession(): AuthSession? {
        val stored = try {
            store.read("session") ?: return null
        } catch (error: SecureStoreException) {
            onLog("[ACCOUNT] session unreadable: ${error.javaClass.simpleName}")
            // Only a DecodeFailure removes the entry. Other store errors leave it in place for a
            // later read.
            if (error is SecureStoreException.DecodeFailure) safeDelete("session")
            return null
        }
        // an undecodable session is removed with a log line
        val session = AuthSession.parse(stored)
        if (session == null) {
            onLog("[ACCOUNT] stored session is not a session: removed")
            safeDelete("session")
        }
        return session
    }

    /** Reads the cached balance snapshot; an undecodable one is removed. */
    private fun readCachedEntitlement(): EntitlementSnapshot? = try {
        store.read("entitlement")?.let { EntitlementSnapshot.parse(it) }
    } catch (error: SecureStoreException) {
        if (error is SecureStoreException.DecodeFailure) safeDelete("entitlement")
        null
    }

    private fun writeSession(session: AuthSession) = safeWrite("session", session.toJson())

    // Write failures are logged, not thrown. The value then lives in memory only until the next
    // launch.
    private fun safeWrite(key: String, value: String) {
        try {
            store.write(key, value)
        } catch (error: SecureStoreException) {
            onLog("[ACCOUNT] $key not kept (memory only): ${error.javaClass.simpleName}")
        }
    }

    private fun safeDelete(key: String) {
        try {
            store.delete(key)
        } catch (error: SecureStoreException) {
            onLog("[ACCOUNT] $key not removed: ${error.javaClass.simpleName}")
        }
    }

    private fun clearLocalSession() {
        safeDelete("session")
        safeDelete("entitlement")
    }

    companion object {
        private val REFRESH_THRESHOLD = Duration.ofSeconds(60)

        /** Six to ten digits. */
        private val CODE_PATTERN = Regex("[0-9]{6,10}")

        private val EMAIL_PATTERN = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")

        /**
         * Normalizes the email: trim, lowercase, at most 254 characters.
         * Returns null when the result does not look like an address.
         */
        fun normalizeEmail(raw: String): String? {
            val value = raw.trim().lowercase()
            // The 254 limit applies after trimming and lowercasing.
            if (value.length > 254) return null
            return if (EMAIL_PATTERN.matches(value)) value else null
        }
    }
}
