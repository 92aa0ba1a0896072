/*
 * Checks that UpdateGateEffect, given updateGate of the current connection state, sets canInstall
 * on the UpdateUi provided through LocalUpdateUi. The downloader throws if it is used, so only the
 * gate is exercised. The connection is a Compose state, so changing it recomposes the effect.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.v2.runComposeUiTest
import com.talvitia.desktop.session.ConnectionState
import com.talvitia.desktop.update.Downloader
import com.talvitia.desktop.update.SignedManifest
import com.talvitia.desktop.update.UpdateManager
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

@OptIn(ExperimentalTestApi::class)
class UpdateGateTest {
    @Test
    fun installIsAllowedOnlyWhileNoAdapterIsConnected() = runComposeUiTest {
        val manifest = SignedManifest.parse("https://updates.test/m.json", Base64.getEncoder().encodeToString(ByteArray(32)))!!
        val downloader = object : Downloader {
            override fun fetchManifest(uri: URI, maxBytes: Int) = error("no check here")
            override fun download(uri: URI, target: Path, expectedSize: Long, onProgress: (Long) -> Unit) = error("no download here")
        }
        // The manager is built for version 1.0.0, and the UpdateUi callback does nothing.
        val ui = UpdateUi(UpdateManager(manifest, "1.0.0", downloader, Files.createTempDirectory("updates"))) {}
        val connection = mutableStateOf<ConnectionState?>(ConnectionState.Disconnected)
        setContent { CompositionLocalProvider(LocalUpdateUi provides ui) { UpdateGateEffect(updateGate(connection.value)) } }
        // While the adapter is disconnected, installing is allowed.
        assertTrue(ui.canInstall)
        // Connecting, Connected and Reconnecting each block the install. The failure message names
        // the state.
        for (busy in listOf(ConnectionState.Connecting, ConnectionState.Connected, ConnectionState.Reconnecting)) {
            connection.value = busy
            // waitForIdle lets recomposition and the effect run before canInstall is read.
            waitForIdle()
            assertFalse(ui.canInstall, "$busy")
        }
        // A failed connection allows installing again.
        connection.value = ConnectionState.Failed
        waitForIdle()
        assertTrue(ui.canInstall)
    }
}
