/*
 * Fetches a size-bounded update-information file and streams an installer to disk over HTTP,
 * rejecting any reply other than 200. Both methods build a GET through request, share one client
 * that never follows redirects, and read the body as a stream that use closes. download first
 * compares the declared Content-Length with expectedBytes. It then counts bytes while copying,
 * aborting once the count passes expectedBytes and again if the stream ends short.
 */
package com.talvitia.desktop.update

import com.talvitia.desktop.locale.localize
import java.io.IOException
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import java.time.Duration

class HttpDownloader(private val userAgent: String) : Downloader {

    /**
     * Redirects are not followed, so a 3xx reply reaches the status check and fails as IOException
     * instead of leading to another location.
     */
    private val client = HttpClient.newBuilder()
        .followRedirects(HttpClient.Redirect.NEVER)
        .connectTimeout(Duration.ofSeconds(15))
        .build()

    override fun fetchManifest(uri: URI, limitBytes: Int): ByteArray {
        val response = client.send(request(uri, Duration.ofSeconds(30)), HttpResponse.BodyHandlers.ofInputStream())
        response.body().use { body ->
            if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()}")
            // Reading one byte past the limit separates a body of exactly the limit from a longer
            // one: with limitBytes 1000, a 1000-byte body passes and a 1001-byte result is
            // rejected.
            val bytes = body.readNBytes(limitBytes + 1)
            if (bytes.size > limitBytes) {
                throw UpdateException(localize("Файл сведений об обновлении слишком большой.", "The update information file is too large."))
            }
            return bytes
        }
    }

    override fun download(uri: URI, target: Path, expectedBytes: Long, onProgress: (Long) -> Unit) {
        val response = client.send(request(uri, Duration.ofMinutes(30)), HttpResponse.BodyHandlers.ofInputStream())
        response.body().use { body ->
            if (response.statusCode() != 200) throw IOException("HTTP ${response.statusCode()}")
            val declared = response.headers().firstValueAsLong("Content-Length")
            // Content-Length is optional; when the header is absent this check is skipped and only
            // the counted bytes decide.
            if (declared.isPresent && declared.asLong != expectedBytes) {
                throw UpdateException(
                    localize(
                        "Размер файла не совпадает с подписанным.",
                        "The file size does not match the signed one."
                    )
                )
            }
            var downloaded = 0L
            Files.newOutputStream(target, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE).use { out ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val read = body.read(buffer)
                    if (read < 0) break
                    // The total is checked before the chunk is written, so bytes beyond the signed
                    // size are never written to target.
                    downloaded += read
                    // Stop as soon as the stream goes past the signed size.
                    if (downloaded > expectedBytes) {
                        throw UpdateException(
                            localize(
                                "Файл больше подписанного размера.",
                                "The file is larger than the signed size."
                            )
                        )
                    }
                    out.write(buffer, 0, read)
                    // onProgress receives the running total, not the chunk size, e.g. 65536 and
                    // then 131072 after two full buffers.
                    onProgress(downloaded)
                }
            }
            // Covers a stream that ends early: with expectedBytes 1000 and an end after 900 bytes,
            // this throws with 900 bytes already in target.
            if (downloaded != expectedBytes) {
                throw UpdateException(
                    localize("Файл скачан не полностью.", "The file was not downloaded completely.")
                )
            }
        }
    }

    /**
     * The timeout is per request, 30 seconds for the manifest and 30 minutes for the installer, on
     * top of the client's 15-second connect timeout.
     */
    private fun request(uri: URI, timeout: Duration): HttpRequest = HttpRequest.newBuilder(uri)
        .timeout(timeout)
        .header("User-Agent", userAgent)
        .GET()
        .build()
}
