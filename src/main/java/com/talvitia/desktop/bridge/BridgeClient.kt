package com.talvitia.desktop.bridge

import com.talvitia.desktop.j2534.J2534Device
import com.talvitia.desktop.j2534.PassThruMsg
import com.talvitia.desktop.j2534.VersionInfo
import com.talvitia.desktop.protocol.MessageCodec
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.io.PrintWriter
import java.net.Socket

/**
 * [PassThruDevice] backed by the bridge process, reached over a loopback socket with a line-based
 * text protocol: one command line out, one response line back ("OK ..." or "ERR ...").
 * TRACE lines that arrive before a response are handed to the trace callback.
 */
internal class BridgeClient private constructor(
    private val socket: Socket,
    private val reader: BufferedReader,
    private val writer: PrintWriter,
    private val trace: (String) -> Unit,
    private val deviceKey: String,
) : PassThruDevice {

    /**
     * Text after "ERR" in the most recent error response.
     */
    private var lastError = ""

    /** Status word reported by the last WRITE response. */
    @Volatile
    override var status: Int = 0
        private set

    /**
     * Sent as CONNECT; anything but an "OK" response throws.
     */
    override fun setParameter(parameter: Int, value: Int, flags: Int) =
        expectOk(sendCommand("CONNECT $parameter $value $flags"))

    /** Sent as OPEN with the registry key; the bridge resolves the DLL itself. */
    override fun open() = expectOk(sendCommand("OPEN $deviceKey"))

    override fun disconnect() {
        // Best-effort: a failed DISCONNECT is ignored
        runCatching { sendCommand("DISCONNECT") }
    }

    @Synchronized
    override fun close() {
        // Repeat calls do nothing, and so does a call after a failed read or write has closed the
        // socket.
        if (socket.isClosed) return
        runCatching { sendCommand("CLOSE") }
        runCatching { socket.close() }
    }

    override fun writeMessages(msg: PassThruMsg, timeoutMs: Int): Int {
        val r = sendCommand("WRITE $timeoutMs ${MessageCodec.serialize(msg)}")
        // Checked before parsing so an error response never changes [status].
        if (r.startsWith("ERR")) throwError(r)
        return parseResult(r)
    }

    private fun parseResult(r: String): Int {
        val status = MessageCodec.parseStatus(r)
        this.status = status.second
        return status.first
    }

    /**
     * The lock also covers the message lines read after the count, so no other command can take
     * them.
     */
    @Synchronized
    override fun readMessages(maxMsgs: Int, timeoutMs: Int): List<PassThruMsg> {
        val r = sendCommand("READ $maxMsgs $timeoutMs")
        if (r.startsWith("ERR")) throwError(r)
        // "OK 3" is followed by three message lines. A missing or non-numeric count gives an empty
        // list.
        val n = r.removePrefix("OK").trim().toIntOrNull() ?: 0
        return List(n) { MessageCodec.deserialize(readLine()) }
    }

    override fun startFilter(
        type: Int,
        mask: PassThruMsg?,
        pattern: PassThruMsg?,
        flowControl: PassThruMsg?,
    ): Int {
        fun enc(m: PassThruMsg?) = m?.let(MessageCodec::serialize) ?: "NONE"
        val r = sendCommand("FILTER $type ${enc(mask)};${enc(pattern)};${enc(flowControl)}")
        if (r.startsWith("ERR")) throwError(r)
        return r.removePrefix("OK").trim().toIntOrNull() ?: 0
    }

    override fun stopFilter(filterId: Int) {
        // Best-effort: a failed STOPFILTER is ignored
        runCatching { sendCommand("STOPFILTER $filterId") }
    }

    override fun stopPeriodic() = expectOk(sendCommand("CLEARPERIODIC"))
    override fun clearFilters() = expectOk(sendCommand("CLEARFILTERS"))
    override fun clearRx() = expectOk(sendCommand("CLEARRX"))

    override fun readVoltage(): Double {
        val r = sendCommand("VBATT")
        if (r.startsWith("ERR")) throwError(r)
        return r.removePrefix("OK").trim().toDoubleOrNull() ?: 0.0
    }

    override fun getInfo(): VersionInfo? {
        val r = sendCommand("VERSION")
        // Transient errors propagate; any other error is reported as no version info
        if (r.startsWith("ERR")) { val e = MessageCodec.parseError(r); if (isTransient(e)) throw e; return null }
        // The payload needs at least three '|' fields; any after the third are ignored.
        val parts = r.removePrefix("OK ").split('|')
        return if (parts.size >= 3) VersionInfo(parts[0], parts[1], parts[2]) else null
    }

    override fun transmit(msg: PassThruMsg): PassThruMsg {
        val r = sendCommand("FASTINIT ${MessageCodec.serialize(msg)}")
        if (r.startsWith("ERR")) throwError(r)
        return MessageCodec.deserialize(r.removePrefix("OK").trim())
    }

    override fun readData(targetAddress: Int): ByteArray {
        val r = sendCommand("FIVEBAUD $targetAddress")
        if (r.startsWith("ERR")) throwError(r)
        return MessageCodec.hexToBytes(r.removePrefix("OK").trim())
    }

    @Synchronized
    private fun sendCommand(line: String): String {
        // Only the command word goes into the error, never its arguments.
        if (socket.isClosed) throw BridgeException("bridge socket closed: ${line.substringBefore(' ')}")
        writer.println(line)
        // PrintWriter swallows IOExceptions; checkError() reveals a failed write, after which the
        // socket is closed so later commands fail fast
        if (writer.checkError()) {
            socket.close()
            throw BridgeException("bridge write failed: ${line.substringBefore(' ')}")
        }
        var resp = readLine()
        // A failing trace callback is ignored so the real response is still read.
        while (resp.startsWith("TRACE ")) {
            runCatching { trace(resp.removePrefix("TRACE ")) }
            resp = readLine()
        }
        if (resp.startsWith("ERR")) lastError = resp.removePrefix("ERR").trim()
        return resp
    }

    private fun readLine(): String {
        return try {
            // A null line means the bridge ended the stream.
            reader.readLine() ?: throw BridgeException("bridge closed connection")
        } catch (e: IOException) {
            runCatching { socket.close() }  // leave closed ⇒ later commands fail fast instead of writing into a dead peer
            throw BridgeException("bridge read failed: ${e.message}", e)
        }
    }

    private fun expectOk(r: String) { if (!r.startsWith("OK")) throwError(r) }

    private fun throwError(r: String): Nothing = throw MessageCodec.parseError(r)

    companion object Factory {

        /**
         * Gets the bridge port from [BridgeManager], connects to it on loopback and sends OPEN for
         * [device]. Bridge output and TRACE lines both go to [output]; the socket is closed if
         * OPEN fails.
         */
        fun open(
            device: J2534Device,
            output: (String) -> Unit,
            x32: Boolean,
            errlog: (String, String) -> Unit,
            ps: String?,
        ): BridgeClient {
            // The port comes from BridgeManager, which also forwards bridge output to [output].
            val port = BridgeManager.start(device.dllPath, x32, output, errlog, ps)
            val socket = try {
                Socket("127.0.0.1", port)
            } catch (e: IOException) {
                throw BridgeException("bridge connect failed: ${e.message}", e)
            }
            // A read that waits over 15 s throws an IOException, so readLine closes the socket.
            socket.soTimeout = 15_000
            val reader = BufferedReader(InputStreamReader(socket.getInputStream(), Charsets.UTF_8))
            // Auto-flush makes each println send its command at once.
            val writer = PrintWriter(socket.getOutputStream(), true, Charsets.UTF_8)
            val client = BridgeClient(socket, reader, writer, output, device.key)
            try {
                client.open()
            } catch (e: Exception) {
                // The caller never receives the client, so the socket is closed here.
                socket.close()
                throw e
            }
            return client
        }
    }
}
