package com.talvitia.desktop.account

import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

/**
 * The [HttpTransport] on top of [java.net.http.HttpClient].
 *
 * Redirects are never followed.
 */
class JavaHttpTransport(
    private val client: HttpClient = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(15))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build(),
    private val timeout: Duration = Duration.ofSeconds(30),
) : HttpTransport {

    @Throws(IOException::class)
    override fun send(call: HttpCall): HttpAnswer {
        val builder = HttpRequest.newBuilder(URI(call.url))
            .timeout(timeout)
            .header("Accept", "application/json")
        // header() adds a value rather than replacing one, so a caller's Accept is sent alongside
        // the default.
        for ((name, value) in call.headers) builder.header(name, value)
        // Content-Type is added only when there is a body, after the caller's headers.
        val publisher = call.body?.let {
            builder.header("Content-Type", "application/json; charset=utf-8")
            HttpRequest.BodyPublishers.ofString(it, Charsets.UTF_8)
        } ?: HttpRequest.BodyPublishers.noBody()
        builder.method(call.method, publisher)

        val response = try {
            client.send(builder.build(), HttpResponse.BodyHandlers.ofString(Charsets.UTF_8))
        } catch (ex: InterruptedException) {
            // `send` is blocking; keep the interrupt flag and surface
            // it as a transport failure.
            Thread.currentThread().interrupt()
            throw IOException("interrupted", ex)
        } catch (ex: IllegalArgumentException) {
            // The request was rejected before any answer: a transport
            // failure.
            throw IOException("bad request", ex)
        }

        // Because redirects are never followed, a 3xx arrives here as an ordinary answer.
        return HttpAnswer(
            status = response.statusCode(),
            // A null body means "no body", not a failure.
            body = response.body() ?: "",
            retryAfter = response.headers().firstValue("Retry-After").orElse(null),
        )
    }
}
