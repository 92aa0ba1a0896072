package com.talvitia.desktop.bridge

import java.net.InetAddress
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class BridgeManagerTest {
    /** Answers one PING on a loopback port with [reply] and runs the readiness probe for [pid]. */
    private fun probe(reply: String, pid: Long, lines: MutableList<String> = mutableListOf()): Boolean =
        ServerSocket(0, 1, InetAddress.getByName("127.0.0.1")).use { server ->
            val peer = thread {
                server.accept().use { s ->
                    assertEquals("PING", s.getInputStream().bufferedReader().readLine())
                    s.getOutputStream().write("$reply\n".toByteArray())
                }
            }
            BridgeManager.isReady({ lines += it }, server.localPort, pid).also { peer.join() }
        }

    @Test
    fun probeAcceptsOnlyTheBridgeWithTheLaunchedPid() {
        val lines = mutableListOf<String>()
        assertTrue(probe("OK TXSD_BRIDGE_3 pid=4242 port=1", 4242, lines))
        assertTrue(lines.single().startsWith("BRIDGE-READY"))
        assertFalse(probe("OK TXSD_BRIDGE_3 pid=42420 port=1", 4242))
        assertFalse(probe("OK TXSD_BRIDGE_2 pid=4242 port=1", 4242))
    }
}
