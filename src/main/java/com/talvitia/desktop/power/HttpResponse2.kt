/*
 * Holds an HTTP reply's status, raw body, and Content-Type and Retry-After values.
 */
package com.talvitia.desktop.power

class HttpResponse2(
    val status: Int,
    val body: ByteArray,
    val contentType: String?,
    val retryAfter: String?,
) {
    /**
     * Decodes the body as UTF-8 on each access.
     */
    val bodyText: String get() = body.toString(Charsets.UTF_8)
    override fun toString(): String = "PowerHttpResponse($status)"
}
