package com.talvitia.desktop.power

import java.io.IOException

/** Injectable HTTP transport seam. */
interface Transport {
    /**
     * Callers must catch IOException; HttpTransport also maps interruption and rejected arguments
     * onto it.
     */
    @Throws(IOException::class)
    fun send(request: HttpRequest2): HttpResponse2
}
