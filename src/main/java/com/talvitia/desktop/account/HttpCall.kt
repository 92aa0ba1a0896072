package com.talvitia.desktop.account

class HttpCall(
    val method: String,
    /** Absolute URL, including any query string. */
    val url: String,
    /** Extra headers, sent after `Accept`. */
    val headers: Map<String, String>,
    /** JSON text, or null for a body-less request. */
    val body: String?,
) {
    /**
     * The query string, headers and body are left out, so logging a call shows only the method and
     * path.
     */
    override fun toString(): String = "HttpCall($method ${url.substringBefore('?')})"
}
