/*
 * Tests UpdateManager with a fake Downloader that serves a manifest, serves its Ed25519 signature
 * and writes fixed installer bytes. Each test instance makes a new key pair, and config holds its
 * raw public key, so only bodies signed with keys.private can pass. The first test covers the
 * signature and host checks, and the second the SHA-256 check after download.
 * Dispatchers.Unconfined runs the work in the calling coroutine, so state is already set when
 * checkForUpdate or downloadUpdate returns.
 */
package com.talvitia.desktop.update

import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking

class UpdateManagerTest {
    private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
    private val config = SignedManifest.parse(
        "https://updates.test/manifest.json",
        Base64.getEncoder().encodeToString(keys.public.encoded.takeLast(32).toByteArray()),
    )!!
    private val installer = "installer bytes".toByteArray()
    private val name = "TXSD-Desktop-OnlineSetup-9.0.0-x64.exe"

    /**
     * By default the file URL uses the manifest's host and sha256 is the installer's real digest.
     * The digest is written as lowercase hex, two digits per byte.
     */
    private fun manifest(host: String = "updates.test", sha256: ByteArray = MessageDigest.getInstance("SHA-256").digest(installer)) =
        """{"schema":1,"app":"TXSD Desktop","version":"9.0.0","file":{"name":"$name","url":"https://$host/$name",
        "size":${installer.size},"sha256":"${sha256.joinToString("") { "%02x".format(it) }}"},"notes":{"ru":"n"}}""".toByteArray()

    /**
     * This returns a detached Base64 signature over exactly the given bytes.
     */
    private fun sign(bytes: ByteArray): String = Base64.getEncoder().encodeToString(
        Signature.getInstance("Ed25519").apply { initSign(keys.private); update(bytes) }.sign(),
    )

    /** Serves [served] with [signature] and writes [installer] as the download. */
    private fun manager(served: ByteArray, signature: String = sign(served)) = UpdateManager(
        config, "1.0.0",
        object : Downloader {
            // A path ending in .sig gets the signature, and any other path gets the manifest body.
            override fun fetchManifest(uri: URI, maxBytes: Int) =
                if (uri.path.endsWith(".sig")) signature.toByteArray() else served

            // The installer bytes are written whatever the URI, and progress is reported once at
            // full size.
            override fun download(uri: URI, target: Path, expectedSize: Long, onProgress: (Long) -> Unit) {
                Files.write(target, installer)
                onProgress(installer.size.toLong())
            }
        },
        Files.createTempDirectory("updates"),
        dispatcher = Dispatchers.Unconfined,
    )

    @Test
    fun onlyASignedManifestForTheManifestHostIsOffered(): Unit = runBlocking {
        val good = manifest()
        val offered = manager(good).apply { checkForUpdate() }.state.value
        // Version 9.0.0 is offered because the manager runs 1.0.0.
        assertEquals("9.0.0", assertIs<UpdateState.Available>(offered).release.version)
        // Notes changed after signing: the parser would take it, the signature check refuses it.
        val tampered = good.decodeToString().replace("\"n\"", "\"changed\"").toByteArray()
        // The signature belongs to the untampered body, so the check fails.
        assertIs<UpdateState.Failed>(manager(tampered, sign(good)).apply { checkForUpdate() }.state.value)
        // Signed, but the installer sits on another host: the parser refuses it.
        assertIs<UpdateState.Failed>(manager(manifest(host = "elsewhere.test")).apply { checkForUpdate() }.state.value)
    }

    @Test
    fun downloadIsReadyOnlyWhenTheChecksumMatches(): Unit = runBlocking {
        val good = manager(manifest()).apply { checkForUpdate() }
        // A matching digest returns true, and the Ready state points at the written file.
        assertTrue(good.downloadUpdate())
        assertTrue(Files.exists(assertIs<UpdateState.Ready>(good.state.value).file))
        // The manifest names a digest other than the installer's, so the download returns false
        // and the state ends as Failed.
        val wrong = manager(manifest(sha256 = ByteArray(32))).apply { checkForUpdate() }
        assertFalse(wrong.downloadUpdate())
        assertIs<UpdateState.Failed>(wrong.state.value)
    }
}
