package com.talvitia.desktop.account

import java.io.IOException
import java.time.Instant
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * The email code sign-in against the auth server at [BackendConfig.authUrl]:
 *
 *  - `POST /otp` `{email}` sends the code;
 *  - `POST /verify` `{type: "email", email, token, platform}` answers with the token JSON;
 *  - `POST /token?grant_type=refresh_token` `{refresh_token}` renews a session;
 *  - `POST /logout` with the session's bearer token ends it on the server.
 *
 * Every request carries the anon key as the `apikey` header. Calls block; the caller picks the
 * dispatcher.
 */
internal class AuthClient(
    config: BackendConfig,
    private val httpClient: HttpTransport,
    private val clock: () -> Instant,
) {
    private val authUrl = config.authUrl
    private val apiKey = config.anonKey

    fun sendEmailCode(email: String) {
        val answer = post("/otp", buildJsonObject { put("email", email) }.toString())
        if (answer.status !in 200..299) throw failure(answer)
    }

    /** A refused code (400, 401 or 403) is [AuthError.InvalidCode]. */
    fun verifyEmailCode(email: String, code: String, platformName: String): AuthSession {
        val body = buildJsonObject {
            put("type", "email")
            put("email", email)
            put("token", code)
            put("platform", platformName)
        }
        val answer = post("/verify", body.toString())
        return when (answer.status) {
            in 200..299 -> readSession(answer) ?: throw AuthError.GenericError("malformed")
            400, 401, 403 -> throw AuthError.InvalidCode()
            else -> throw failure(answer)
        }
    }

    fun logout(session: AuthSession) {
        val answer = post("/logout", body = null, bearer = session.accessToken)
        if (answer.status !in 200..299) throw failure(answer)
    }

    /**
     * Renews [session]. A refused refresh token (400, 401 or 403) gives Dead; no answer, another
     * status or an unreadable body gives Unavailable, so the session is kept for a later try.
     */
    fun refresh(session: AuthSession): EntitlementState {
        val body = buildJsonObject { put("refresh_token", session.refreshToken) }
        val answer = try {
            post("/token?grant_type=refresh_token", body.toString())
        } catch (_: AuthError.Unreachable) {
            return EntitlementState.Unavailable
        }
        return when (answer.status) {
            in 200..299 -> readSession(answer)?.let(EntitlementState::Active) ?: EntitlementState.Unavailable
            400, 401, 403 -> EntitlementState.Dead
            else -> EntitlementState.Unavailable
        }
    }

    private fun post(path: String, body: String?, bearer: String? = null): HttpAnswer {
        val headers = buildMap {
            put("apikey", apiKey)
            if (bearer != null) put("Authorization", "Bearer $bearer")
        }
        return try {
            httpClient.send(HttpCall(method = "POST", url = authUrl + path, headers = headers, body = body))
        } catch (_: IOException) {
            throw AuthError.Unreachable()
        }
    }

    private fun readSession(answer: HttpAnswer): AuthSession? =
        JsonUtils.parseObject(answer.body)?.let { AuthSession.fromJsonObject(it, clock()) }

    /**
     * 429 gives RateLimited with Retry-After read as whole seconds, 5xx Unavailable; any other
     * status the body's "error" string or "http_<status>".
     */
    private fun failure(answer: HttpAnswer): AuthError = when (answer.status) {
        429 -> AuthError.RateLimited(answer.retryAfter?.trim()?.toLongOrNull())
        in 500..599 -> AuthError.Unavailable()
        else -> AuthError.GenericError(
            JsonUtils.parseObject(answer.body)?.let { JsonUtils.getString(it, "error") }
                ?: "http_${answer.status}",
        )
    }
}
