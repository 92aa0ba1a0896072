/*
 * Launches the bridge jar as child JVM processes, either one shared process or one per DLL path,
 * and returns the loopback port each one listens on. start reuses a session only after it answers
 * PING with its own pid; otherwise it launches a new process and polls it, and every failure stops
 * that process and drops its key. shutdown, also run by a JVM shutdown hook, stops them all.
 */
package com.talvitia.desktop.bridge

import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.storage.BridgePaths
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStreamReader
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.TimeUnit

object BridgeManager {

    private val sessions = mutableMapOf<String, BridgeProcess>()
    init {
        Runtime.getRuntime().addShutdownHook(Thread(::onJvmExit, "txsd-owned-bridges"))
    }

    @Synchronized
    @Throws(IOException::class, InterruptedException::class)
    fun start(
        dllPath: String,
        dll: Boolean,
        onLine: (String) -> Unit = { _ -> },
        onBridgeLine: (String, String) -> Unit = { prefix, line -> onLine("[$prefix] $line") },
        sessionLabel: String? = null,
    ): Int {
        // Isolated sessions are keyed by the DLL's canonical path; all others share one bridge.
        val key = if (dll) "dll:${File(dllPath).canonicalPath.lowercase()}" else "shared"
        // The callback is swapped first so later output reaches the newest caller; a dead or
        // silent process is stopped and removed before a fresh launch.
        sessions[key]?.let { existing ->
            existing.output = onBridgeLine
            if (existing.process.isAlive && isReady(onLine, existing.port, existing.process.pid())) return existing.port
            stopProcesses(listOf(existing))
            sessions.remove(key)
        }

        val java = javaRuntimeFile()
        val jar = jarFile()
        require(java.isFile) {
            localize(
                "Не найден встроенный Java runtime моста: $java. Переустановите TXSD Desktop.",
                "The bridge's built-in Java runtime was not found: $java. Reinstall TXSD Desktop.",
            )
        }
        require(jar.isFile) {
            localize(
                "Не найден J2534-мост: $jar. Переустановите TXSD Desktop.",
                "The J2534 bridge was not found: $jar. Reinstall TXSD Desktop.",
            )
        }
        // Binding port 0 on loopback and closing it at once only serves to learn a free port
        // number to pass to the child.
        val socket = ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))
        val port = socket.use { it.localPort }
        val isolation = if (dll) "isolated" else "shared"
        val bridgeLog = sessionLabel ?: "application-session"
        val command = arrayOf(java.absolutePath, "-Dfile.encoding=UTF-8", "-Dtxsd.bridge.managedLog=true", "-Dtxsd.bridge.log=$bridgeLog", "-jar", jar.absolutePath, port.toString())
        // stderr is merged into stdout so one reader drains both.
        val process = ProcessBuilder(*command).redirectErrorStream(true).start()
        val active = BridgeProcess(port, process, onBridgeLine)
        sessions[key] = active
        onLine("BRIDGE-START mode=$isolation dll=$dllPath java=$java jar=$jar pid=${process.pid()} port=$port log=$bridgeLog")
        // Up to 40 probes with 100 ms sleeps between them: about 4 s, plus up to 250 ms read
        // timeout per probe.
        repeat(40) {
            if (isReady(onLine, port, process.pid())) return port
            if (!process.isAlive) {
                stopProcesses(listOf(active))
                sessions.remove(key)
                throw BridgeException(
                    localize(
                        "Процесс моста завершился; журнал: $bridgeLog",
                        "The bridge process ended; log: $bridgeLog",
                    ),
                )
            }
            Thread.sleep(100)
        }
        stopProcesses(listOf(active))
        sessions.remove(key)
        throw BridgeException(
            localize(
                "Не запустился мост; журнал: $bridgeLog",
                "The bridge did not start; log: $bridgeLog",
            ),
        )
    }

    fun shutdown() {
        // The lock is held only while the sessions are taken over; the processes are stopped outside it.
        val active = synchronized(this) {
            val value = sessions.values.toList()
            sessions.clear()
            value
        }
        stopProcesses(active)
    }

    private fun stopProcesses(active: List<BridgeProcess>) {
        // All processes share one 4 s deadline: each is asked to exit first so they stop in
        // parallel, then each is waited on for up to 1.5 s, killed, and given 0.5 s more, with
        // every wait capped by the time left.
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(4)
        active.forEach { if (it.process.isAlive) it.process.destroy() }
        active.forEach {
            if (!it.process.waitFor(minOf(1_500, remainingMillis(deadline)), TimeUnit.MILLISECONDS)) {
                it.process.destroyForcibly()
                it.process.waitFor(minOf(500, remainingMillis(deadline)), TimeUnit.MILLISECONDS)
            }
            // The output reader gets whatever time is left; on timeout a marker line is reported
            // and the stream is closed.
            if (!it.drain.awaitExit(remainingMillis(deadline))) {
                it.output(it.label, "BRIDGE-OUTPUT-ERROR drain_timeout=true")
                it.drain.closeStream()
            }
        }
    }

    /** The shutdown hook performs the same synchronized cleanup path as explicit callers. */
    private fun onJvmExit() = shutdown()

    /**
     * Clamped at 0 so a passed deadline gives zero-length waits.
     */
    private fun remainingMillis(deadline: Long): Long =
        TimeUnit.NANOSECONDS.toMillis((deadline - System.nanoTime()).coerceAtLeast(0L))

    /**
     * Ready only if the one line read within 250 ms has the protocol prefix and echoes this pid,
     * so another listener on the port is not taken for the bridge; any exception, such as a
     * refused connection during startup, means not ready.
     */
    internal fun isReady(onLine: (String) -> Unit, port: Int, pid: Long): Boolean = try {
        Socket("127.0.0.1", port).use { s ->
            s.soTimeout = 250
            s.getOutputStream().write("PING\n".toByteArray())
            s.getOutputStream().flush()
            val line = BufferedReader(InputStreamReader(s.getInputStream(), Charsets.UTF_8), 8192).readLine().orEmpty()
            val ok = line.startsWith("OK TXSD_BRIDGE_3 ") && line.contains(" pid=$pid ")
            if (ok) onLine("BRIDGE-READY port=$port $line")
            ok
        }
    } catch (e: Exception) {
        false
    }

    private fun javaRuntimeFile(): File =
        BridgePaths.bridgeJavaPath.toFile()

    private fun jarFile(): File =
        BridgePaths.bridgeJarPath.toFile()

    private class BridgeProcess(val port: Int, val process: Process, output: (String, String) -> Unit) {
        // Volatile because start may swap it while the reader thread calls it; the drain lambda
        // reads it on each line.
        @Volatile var output: (String, String) -> Unit = output
        val label = "BRIDGE:${process.pid()}"
        val drain = OutputReader(process) { this.output(label, it) }
    }
}
