package com.talvitia.desktop.account

/**
 * What came back.
 *
 * Any HTTP answer is an answer whatever its [status], so non-2xx
 * is not an error at this layer. A failure that produced NO answer
 * travels as the [java.io.IOException] thrown by
 * [HttpTransport.send].
 */
class HttpAnswer(
    val status: Int,
    val body: String,
    /** Raw `Retry-After` header value (seconds or HTTP-date), or
     * null. */
    val retryAfter: String?,
) {
    /**
     * Only the status is shown, so logging an answer never prints the body or Retry-After.
     */
    override fun toString(): String = "HttpAnswer($status)"
}
