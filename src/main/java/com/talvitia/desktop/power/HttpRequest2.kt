/*
 * Holds one outgoing HTTP call's method, URL, headers, optional body and timeout.
 */
package com.talvitia.desktop.power

import java.time.Duration

class HttpRequest2(
    val method: String,
    val url: String,
    val headers: Map<String, String>,
    val body: ByteArray?,
    val timeout: Duration,
) {
    /**
     * Drops the query string from the printed URL.
     */
    override fun toString(): String = "PowerHttpRequest($method ${url.substringBefore('?')})"
}
