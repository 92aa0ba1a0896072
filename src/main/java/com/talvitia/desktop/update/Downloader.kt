package com.talvitia.desktop.update

import java.io.IOException
import java.net.URI
import java.nio.file.Path

/**
 * Abstracts manifest and installer downloads to enable testing with fakes.
 */
interface Downloader {
    /**
     * Fetches the manifest.
     *
     * @param uri The manifest URL to fetch.
     * @param maxBytes Maximum number of bytes to read.
     * @return The response body bytes.
     * @throws com.talvitia.desktop.update.UpdateException when the fetch is rejected.
     */
    @Throws(UpdateException::class, IOException::class, InterruptedException::class)
    fun fetchManifest(uri: URI, maxBytes: Int): ByteArray

    /**
     * Downloads the installer to the given target path.
     *
     * @param uri The installer URL to download.
     * @param target The file path to write to.
     * @param expectedSize The expected byte count.
     * @param onProgress Callback invoked with cumulative bytes written.
     * @throws com.talvitia.desktop.update.UpdateException when the download is rejected.
     */
    @Throws(UpdateException::class, IOException::class, InterruptedException::class)
    fun download(
        uri: URI,
        target: Path,
        expectedSize: Long,
        onProgress: (Long) -> Unit,
    )
}
