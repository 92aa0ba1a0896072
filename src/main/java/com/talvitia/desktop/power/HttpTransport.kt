/*
 * Converts HttpRequest2 into a JDK request, sends it and blocks until the reply arrives. Then it
 * maps the status, body bytes and two headers into HttpResponse2. The default client gives up
 * connecting after 15 seconds and never follows redirects, so a 3xx reply reaches the caller
 * unchanged.
 */
package com.talvitia.desktop.power

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/** JDK java.net.http.HttpClient transport. */
class HttpTransport(
    private val client: HttpClient = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER).build(),
) : Transport {

    @Throws(IOException::class)
    override fun send(request: HttpRequest2): HttpResponse2 {
        val builder = HttpRequest.newBuilder(URI(request.url)).timeout(request.timeout)
        // The builder's header call adds a value, so repeated names are all sent.
        request.headers.forEach { (name, value) -> builder.header(name, value) }
        builder.method(
            request.method,
            request.body?.let { HttpRequest.BodyPublishers.ofByteArray(it) }
                ?: HttpRequest.BodyPublishers.noBody()
        )
        val response = try {
            client.send(builder.build(), HttpResponse.BodyHandlers.ofByteArray())
        } catch (error: InterruptedException) {
            // Sets the interrupt flag again so callers up the stack still see the interruption.
            Thread.currentThread().interrupt()
            throw IOException("interrupted", error)
        } catch (error: IllegalArgumentException) {
            throw IOException("bad request", error)
        }
        // Only the first value of each header is kept, and a missing header becomes null.
        return HttpResponse2(
            status = response.statusCode(),
            body = response.body() ?: ByteArray(0),
            contentType = response.headers().firstValue("Content-Type").orElse(null),
            retryAfter = response.headers().firstValue("Retry-After").orElse(null),
        )
    }
}
