/*
 * Sign-in failures as exceptions, each carrying a short code that is also the exception message;
 * GenericError accepts any code, and RateLimited may carry a retry delay in seconds.
 */
package com.talvitia.desktop.account

internal sealed class AuthError(val code: String) : Exception(code) {
    class RateLimited(val retryAfterSeconds: Long?) : AuthError(code = "rate_limited")
    class InvalidEmail : AuthError(code = "invalid_email")
    class InvalidCode : AuthError(code = "invalid_code")
    class GenericError(code: String) : AuthError(code = code)
    class Unreachable : AuthError(code = "unreachable")
    class Unavailable : AuthError(code = "unavailable")
    class NotConfigured : AuthError(code = "not_configured")
    class SignedOut : AuthError(code = "signed_out")
}
