/*
 * Wraps a J2534 DLL loaded through JNA as a PassThruDevice. The companion's open loads the library
 * and opens the device, setParameter connects a channel, and the message, filter and IOCTL methods
 * then act on that channel. The order of calls matters: open comes before setParameter, and
 * setParameter comes before any method that calls requireConnected. close drops only the channel,
 * while disconnect also closes the device; a later open opens it again.
 */
package com.talvitia.desktop.j2534

import com.sun.jna.Memory
import com.sun.jna.ptr.IntByReference
import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.bridge.isTransient

/**
 * A J2534 device opened with PassThruOpen, with at most one connected channel.
 *
 * Calls into the DLL are serialized on [lock].
 */
class J2534Channel private constructor(
    private val lib: J2534Lib,
    private val device: J2534Device,
) : PassThruDevice {

    private val lock = Any()

    // Set by [open]; -1 until the device has been opened.
    @Volatile
    private var deviceId: Int = -1

    /**
     * The ID of the connected channel, or -1 when there is none. Every channel call checks this
     * first, through requireConnected or a direct test.
     */
    @Volatile
    private var channelId: Int = -1

    /**
     * Written on connect and cleared on disconnect; nothing shown here reads it.
     */
    @Volatile
    private var protocolId: Int = -1
    /**
     * Not volatile, because every read and write happens inside synchronized(lock).
     */
    private var closed = false

    // Consecutive ERR_TIMEOUT results of PassThruWriteMsgs; reset on success.
    @Volatile
    private var timeoutCount: Int = 0

    /**
     * Reports the current run of write timeouts. For example, three ERR_TIMEOUT writes in a row
     * give 3, and the next successful write resets it to 0.
     */
    override val status: Int get() = timeoutCount

    /** Disconnects any open channel, then connects a new one. */
    override fun setParameter(protocol: Int, flags: Int, baud: Int) {
        synchronized(lock) {
            // 26 = ERR_INVALID_DEVICE_ID
            if (closed) throw J2534Exception("device already closed", 26)
            // Dropping the old channel first keeps at most one channel open. If the connect below
            // fails, channelId is already -1, so the device is left with no channel.
            disconnectChannel()
            val out = IntByReference(0)
            val r = lib.PassThruConnect(deviceId, protocol, flags, baud, out)
            if (r != 0) {
                throw J2534Exception(
                    "PassThruConnect(protocol=0x%02X): %s — %s".format(
                        protocol, PassThruErrors.getErrorName(r), getLastError(),
                    ),
                    r,
                )
            }
            channelId = out.value
            protocolId = protocol
        }
    }

    /**
     * Disconnects only the channel.
     * The device stays open; the next [setParameter] connects a new channel.
     */
    override fun close() {
        synchronized(lock) {
            disconnectChannel()
        }
    }

    /** Opens the device with PassThruOpen(null); a call while it is open does nothing. */
    override fun open() {
        synchronized(lock) {
            // Returns only for an open device. After disconnect sets closed, this falls through
            // and PassThruOpen runs again.
            if (deviceId >= 0 && !closed) return
            val id = IntByReference(0)
            lib.PassThruOpen(null, id).also { r ->
                if (r != 0) {
                    throw J2534Exception("PassThruOpen: ${PassThruErrors.getErrorName(r)}", r)
                }
            }
            deviceId = id.value
            // Clearing closed lets setParameter connect again after a reopen.
            closed = false
        }
    }

    /** The only place that calls PassThruClose on this device. */
    override fun disconnect() {
        synchronized(lock) {
            if (closed) return
            // Set before cleanup, so a second call returns at once.
            closed = true
            disconnectChannel()
            // A failure here is ignored, and deviceId keeps its old value.
            runCatching { lib.PassThruClose(deviceId) }
        }
    }

    /**
     * Must run under lock. Failures are swallowed, and the IDs are reset either way, so the
     * channel counts as gone even if the DLL refused.
     */
    private fun disconnectChannel() {
        if (channelId >= 0) {
            runCatching { lib.PassThruDisconnect(channelId) }
            channelId = -1
            protocolId = -1
        }
    }

    // --- Messages ---

    override fun writeMessages(msg: PassThruMsg, timeoutMs: Int): Int =
        synchronized(lock) { writeMsgs(listOf(msg), timeoutMs) }

    private fun writeMsgs(msgs: List<PassThruMsg>, timeoutMs: Int): Int {
        requireConnected()
        if (msgs.isEmpty()) return 0
        // JNA's toArray backs the structures with one contiguous block of native memory, which the
        // DLL reads as a C array.
        val arr = PassThruMsg().toArray(msgs.size) as Array<PassThruMsg>
        msgs.forEachIndexed { i, src ->
            require(src.DataSize in 0..src.Data.size)
            arr[i].apply {
                ProtocolID = src.ProtocolID
                TxFlags = src.TxFlags
                DataSize = src.DataSize
                src.Data.copyInto(Data, endIndex = src.DataSize)
            }
        }
        arr.forEach { it.write() }
        // An in/out count: the DLL is given the number of messages and may overwrite it with the
        // number it sent.
        val n = IntByReference(arr.size)
        val r = lib.PassThruWriteMsgs(channelId, arr, n, timeoutMs)

        when (r) {
            0 -> timeoutCount = 0
            // 9 = ERR_TIMEOUT
            9 -> timeoutCount++
            // 17 (ERR_BUFFER_FULL) is neither counted nor treated as an error.
        }

        // ERR_TIMEOUT and ERR_BUFFER_FULL do not throw, so the caller learns of a partial send
        // only through the returned count.
        if (r != 0 &&
            r != 9 &&
            r != 17
        ) {
            throw J2534Exception(
                "PassThruWriteMsgs: ${PassThruErrors.getErrorName(r)} — ${getLastError()}",
                r,
            )
        }
        // Clamps what the DLL reports. With one message, a reported 5 becomes 1 and a reported -2
        // becomes 0.
        return n.value.coerceIn(0, msgs.size)
    }

    override fun readMessages(maxCount: Int, timeoutMs: Int): List<PassThruMsg> =
        synchronized(lock) {
            requireConnected()
            require(maxCount > 0)
            val arr = PassThruMsg().toArray(maxCount) as Array<PassThruMsg>
            // Carries the buffer capacity in; the DLL replaces it with the number of messages it
            // filled.
            val n = IntByReference(maxCount)
            val r = lib.PassThruReadMsgs(channelId, arr, n, timeoutMs)
            when (r) {
                0 -> { /* read below */
                }

                // 16 = ERR_BUFFER_EMPTY
                16 -> return emptyList()
                // 9 = ERR_TIMEOUT
                9 -> { /* return whatever arrived */
                }

                else -> throw J2534Exception(
                    "PassThruReadMsgs: ${PassThruErrors.getErrorName(r)} — ${getLastError()}",
                    r,
                )
            }
            val count = n.value.coerceIn(0, maxCount)
            // read() copies each filled element from native memory into its Java fields. Elements
            // past count are never read.
            return (0 until count).map { i -> arr[i].apply { read() } }
        }

    // --- Filters ---

    override fun startFilter(
        filterType: Int,
        mask: PassThruMsg?,
        pattern: PassThruMsg?,
        flowControl: PassThruMsg?,
    ): Int = synchronized(lock) {
        requireConnected()
        // Any filter message that is given is written to native memory before the DLL reads it; a
        // null argument is passed through as null.
        mask?.write(); pattern?.write(); flowControl?.write()
        val id = IntByReference(0)
        val r = lib.PassThruStartMsgFilter(channelId, filterType, mask, pattern, flowControl, id)
        if (r != 0) {
            throw J2534Exception(
                "PassThruStartMsgFilter: ${PassThruErrors.getErrorName(r)} — ${getLastError()}",
                r,
            )
        }
        id.value
    }

    override fun stopFilter(filterId: Int) {
        synchronized(lock) {
            // Does nothing without a channel, and ignores any failure to stop the filter.
            if (channelId >= 0) runCatching { lib.PassThruStopMsgFilter(channelId, filterId) }
        }
    }

    // --- Generic IOCTLs ---
    override fun clearRx() = ioctl(8)
    override fun stopPeriodic() = ioctl(9)
    override fun clearFilters() = ioctl(10)
    /**
     * With no channel this returns quietly. On failure, only errors that isTransient accepts are
     * thrown; all others are dropped.
     */
    private fun ioctl(ioctlId: Int) {
        synchronized(lock) {
            if (channelId < 0) return // no channel
            val r = lib.PassThruIoctl(channelId, ioctlId, null, null)
            if (r != 0) {
                val e = J2534Exception(
                    "PassThruIoctl($ioctlId): ${PassThruErrors.getErrorName(r)} — ${getLastError()}",
                    r,
                )
                if (isTransient(e)) throw e
            }
        }
    }

    // --- Special IOCTLs ---

    /** Battery voltage in volts, read from the device. */
    @Throws(J2534Exception::class)
    override fun readVoltage(): Double = synchronized(lock) {
        val out = IntByReference(0)
        // Issued on deviceId, not channelId, so it needs an open device but no connected channel.
        // The result is written through out.pointer.
        val r = lib.PassThruIoctl(deviceId, 3, null, out.pointer)
        if (r != 0) throw J2534Exception(
            "PassThruIoctl(READ_VBATT): ${PassThruErrors.getErrorName(r)} — ${getLastError()}",
            r,
        )
        // A raw value of 12600 becomes 12.6.
        out.value / 1000.0
    }

    override fun getInfo(): VersionInfo? = synchronized(lock) {
        val fw = ByteArray(80)
        val dll = ByteArray(80)
        val api = ByteArray(80)
        // A LinkageError, such as the export missing from the DLL, yields null rather than an
        // exception.
        val r = try {
            lib.PassThruReadVersion(deviceId, fw, dll, api)
        } catch (_: LinkageError) {
            // PassThruReadVersion is not available in this DLL
            return@synchronized null
        }
        if (r != 0) {
            val e = J2534Exception(
                "PassThruReadVersion: ${PassThruErrors.getErrorName(r)}", r
            )
            // As in ioctl, only transient failures are thrown; any other failure yields null.
            if (isTransient(e)) throw e
            return@synchronized null
        }
        VersionInfo(fw.toAsciiString(), dll.toAsciiString(), api.toAsciiString())
    }

    //ISO 9141, 5-baud init
    @Throws(J2534Exception::class)
    override fun readData(addressByte: Int): ByteArray = synchronized(lock) {
        requireConnected()
        val input = Memory(1).apply { setByte(0, addressByte.toByte()) }
        val inBuf = SByteArray().apply {
            numOfBytes = 1; bytePtr = input; write()
        }
        // Room for two key bytes. The DLL reports how many it wrote in numOfBytes.
        val keyCap = 2
        val output = Memory(keyCap.toLong())
        val outBuf = SByteArray().apply {
            numOfBytes = keyCap; bytePtr = output; write()
        }
        val r = lib.PassThruIoctl(
            channelId, 4, inBuf.pointer, outBuf.pointer
        )
        outBuf.read() // by this moment the DLL filled numOfBytes with the actual number of key words
        if (r != 0) {
            throw J2534Exception(
                "PassThruIoctl(FIVE_BAUD_INIT): ${PassThruErrors.getErrorName(r)} — ${getLastError()}",
                r,
            )
        }
        // Clamping keeps the copy inside the 2-byte buffer even if the DLL reports more, or a
        // negative count.
        output.getByteArray(0, outBuf.numOfBytes.coerceIn(0, keyCap))
    }

    /** FAST init by PassThru. */
    @Throws(J2534Exception::class)
    override fun transmit(msg: PassThruMsg): PassThruMsg = synchronized(lock) {
        requireConnected()
        msg.write()
        val reply = PassThruMsg()
        // The reply is written before the call so that its native memory matches its fields. It is
        // then read back after the DLL fills it.
        reply.write()
        val r = lib.PassThruIoctl(channelId, 5, msg.pointer, reply.pointer)
        if (r != 0) {
            throw J2534Exception(
                "PassThruIoctl(FAST_INIT): ${PassThruErrors.getErrorName(r)} — ${getLastError()}",
                r,
            )
        }
        reply.apply { read() }
    }

    fun getLastError(): String {
        val buf = ByteArray(80)
        return try {
            lib.PassThruGetLastError(buf)
            // The 80-byte buffer holds text followed by NUL padding. Stripping both leaves the
            // message, or a placeholder when nothing is left.
            String(buf, Charsets.UTF_8).trimEnd('\u0000').trim()
                .ifBlank { "(no description)" }
        } catch (e: Exception) {
            "(no description)"
        }
    }

    /**
     * Throws IllegalStateException, not J2534Exception, when no channel is connected.
     */
    private fun requireConnected() = check(channelId >= 0) { "not connected" }

    private fun ByteArray.toAsciiString(): String =
        String(this, Charsets.US_ASCII).trimEnd('\u0000').trim()

    companion object Opener {

        /** Loads the DLL and calls PassThruOpen(null); returns an open device, but no channel. */
        fun open(device: J2534Device, log: (String) -> Unit): J2534Channel {
            // Loading can fail with UnsatisfiedLinkError, which is rethrown as a J2534Exception
            // with code -1.
            val lib = try {
                log("DLL-LOAD dll=${device.dllPath} pid=${ProcessHandle.current().pid()}")
                J2534Lib.load(device.dllPath)
            } catch (e: UnsatisfiedLinkError) {
                throw J2534Exception(
                    "Не удалось загрузить DLL (разрядность JVM и DLL не совпадает): " +
                            device.dllPath,
                    -1,
                )
            }
            // On failure the channel is not returned and no device was opened, so there is
            // nothing to close.
            return J2534Channel(lib, device).apply { open() }
        }
    }
}
