/*
 * Holds a signed-in session's tokens, expiry and user identity, and converts it between two JSON
 * shapes. toJson and parse are a matched pair over the same flat keys, for saving and reloading a
 * session. fromJsonObject reads a server auth response instead, where id, email and provider sit
 * in a nested user object. Both readers return null rather than throwing when a required field is
 * absent.
 */
package com.talvitia.desktop.account

import java.time.Instant
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class AuthSession(
    val accessToken: String,
    val refreshToken: String,
    val expiresAt: Instant,
    val userId: String,
    val email: String?,
    val provider: String,
) {
    /**
     * Expiry is written as whole epoch seconds, so sub-second precision is lost on a round trip
     * through parse.
     */
    fun toJson(): String =
        buildJsonObject {
            put("access_token", accessToken)
            put("refresh_token", refreshToken)
            put("expires_at", expiresAt.epochSecond)
            put("user_id", userId)
            put("email", email)
            put("provider", provider)
        }.toString()

    /**
     * Lists only provider and expiry, so printing or logging a session shows no tokens, user id or
     * email.
     */
    override fun toString(): String =
        "AuthSession(provider=$provider, expiresAt=$expiresAt)"

    companion object AuthSessionFactory {
        /**
         * Each "?: return null" inside the argument list exits parse itself. A missing token,
         * expiry or user id therefore yields null, while email may stay null and provider falls
         * back to "email".
         */
        fun parse(json: String): AuthSession? {
            val object_ = JsonUtils.parseObject(json) ?: return null
            return AuthSession(
                accessToken = JsonUtils.getString(object_, "access_token") ?: return null,
                refreshToken = JsonUtils.getString(object_, "refresh_token") ?: return null,
                expiresAt = JsonUtils.getLong(object_, "expires_at")?.let(Instant::ofEpochSecond) ?: return null,
                userId = JsonUtils.getString(object_, "user_id") ?: return null,
                email = JsonUtils.getString(object_, "email"),
                provider = JsonUtils.getString(object_, "provider") ?: "email",
            )
        }

        /**
         * With no expires_at, a response received at epoch 1000 with expires_in 3600 expires at
         * epoch 4600. Without the nested user object, no session is built.
         */
        fun fromJsonObject(object_: JsonObject, receivedAt: Instant): AuthSession? {
            // Prefer the absolute expiry; fall back to a relative lifetime counted from receipt.
            val expiresAt = JsonUtils.getLong(object_, "expires_at")?.let(Instant::ofEpochSecond)
                ?: JsonUtils.getLong(object_, "expires_in")?.let(receivedAt::plusSeconds)
                ?: return null
            val user = JsonUtils.getObject(object_, "user") ?: return null
            return AuthSession(
                accessToken = JsonUtils.getString(object_, "access_token") ?: return null,
                refreshToken = JsonUtils.getString(object_, "refresh_token") ?: return null,
                expiresAt = expiresAt,
                userId = JsonUtils.getString(user, "id") ?: return null,
                email = JsonUtils.getString(user, "email"),
                provider = JsonUtils.getObject(user, "app_metadata")
                    ?.let { JsonUtils.getString(it, "provider") }
                    ?: "email",
            )
        }
    }
}
