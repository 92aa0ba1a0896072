/*
 * Asks the billing backend for the account's entitlement and maps the HTTP outcome onto
 * EntitlementResult. fetchEntitlement gets a token from AccountManager and hands it to fetch,
 * which sends a GET with bearer and apikey headers.
 */
package com.talvitia.desktop.account

import java.io.IOException
import java.time.Instant

internal class EntitlementClient(
    config: BackendConfig,
    private val httpClient: HttpTransport,
    private val clock: () -> Instant,
) {
    private val entitlementUrl = "${config.billingUrl}/entitlement"
    private val apiKey = config.anonKey

    /**
     * Fetches with the account's current token; [forceRefresh] renews the session first and sends
     * the fresh token.
     */
    suspend fun fetchEntitlement(provider: AccountManager, forceRefresh: Boolean = false): EntitlementResult =
        fetch(if (forceRefresh) provider.getAccessToken() else provider.getValidToken())

    fun fetch(accessToken: String): EntitlementResult {
        val response = try {
            httpClient.send(
                HttpCall(
                    method = "GET",
                    url = entitlementUrl,
                    headers = mapOf(
                        "Authorization" to "Bearer $accessToken",
                        "apikey" to apiKey,
                    ),
                    body = null,
                ),
            )
        } catch (e: IOException) {
            // Network failures are thrown as AuthError rather than returned, so callers must catch
            // it as well as checking the result.
            throw AuthError.Unreachable()
        }
        // A 2xx body that fails to parse becomes Failure("malformed"). Other non-401 statuses use
        // the body's error field, so a 503 without one gives "http_503".
        return when (response.status) {
            in 200..299 -> EntitlementSnapshot.parse(response.body, clock())
                ?.let(EntitlementResult::Success)
                ?: EntitlementResult.Failure("malformed")
            401 -> EntitlementResult.Unauthorized
            else -> EntitlementResult.Failure(
                JsonUtils.parseObject(response.body)
                    ?.let { JsonUtils.getString(it, "error") }
                    ?: "http_${response.status}",
            )
        }
    }
}
