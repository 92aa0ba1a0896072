package com.talvitia.desktop.account

import java.io.IOException

/**
 * The seam under every HTTP request the account client sends.
 */
fun interface HttpTransport {

    /**
     * Send one request and return whatever answered.
     *
     * @throws java.io.IOException when no answer was received at all
     *   (refused, reset, timed out, not HTTP). A received non-2xx is
     *   NOT thrown: it comes back as an [HttpAnswer] for the caller
     *   to judge.
     */
    @Throws(IOException::class)
    fun send(call: HttpCall): HttpAnswer
}
