/*
 * Gates a pass-through device behind a closed flag: each send, read, filter-start and data call
 * checks the flag first and fails with CanModeException, while teardown calls become no-ops. The
 * flag is read when each call starts, so a call already inside the delegate is not stopped by
 * marking the channel closed.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.bridge.PassThruDevice
import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg
import com.talvitia.desktop.j2534.VersionInfo

/** Wraps a device. Once marked closed, traffic calls throw [CanModeException]
 *  and cleanup calls are skipped; the remaining calls always pass through. */
internal class GuardedChannel(val delegate: PassThruDevice) : PassThruDevice {
    /**
     * Volatile so marking on one thread is seen by calls on other threads; this class only reads
     * it.
     */
    @Volatile var isClosed: Boolean = false

    /**
     * Shared guard for every traffic call.
     */
    private fun checkOpen() {
        if (isClosed) throw CanModeException()
    }

    override fun writeMessages(message: PassThruMsg, timeoutMs: Int): Int {
        checkOpen()
        return delegate.writeMessages(message, timeoutMs)
    }

    override fun readMessages(max: Int, timeoutMs: Int): List<PassThruMsg> {
        checkOpen()
        return delegate.readMessages(max, timeoutMs)
    }

    override fun startFilter(
        type: Int,
        mask: PassThruMsg?,
        pattern: PassThruMsg?,
        flowControl: PassThruMsg?,
    ): Int {
        checkOpen()
        return delegate.startFilter(type, mask, pattern, flowControl)
    }

    override fun stopFilter(id: Int) {
        // Skipped instead of throwing, so teardown after marking needs no exception handling.
        if (!isClosed) delegate.stopFilter(id)
    }

    override fun clearFilters() {
        // Unlike stopFilter and resetDevice, this throws when closed rather than being
        // skipped.
        checkOpen()
        delegate.clearFilters()
    }

    override fun resetDevice() { if (!isClosed) delegate.resetDevice() }

    // Both are cleanup calls, skipped when closed like resetDevice.
    override fun stopPeriodic() { if (!isClosed) delegate.stopPeriodic() }

    override fun clearRx() { if (!isClosed) delegate.clearRx() }

    @Throws(J2534Exception::class)
    override fun readData(id: Int): ByteArray {
        checkOpen()
        return delegate.readData(id)
    }

    @Throws(J2534Exception::class)
    override fun transmit(message: PassThruMsg): PassThruMsg {
        checkOpen()
        return delegate.transmit(message)
    }

    /**
     * Status is read without checking the flag, so it can still be polled after marking.
     */
    override val status: Int get() = delegate.status
    override fun setParameter(id: Int, value: Int, extra: Int) = delegate.setParameter(id, value, extra)
    override fun open() = delegate.open()
    /**
     * Passes through even after marking, so the device can still be closed once traffic is
     * blocked.
     */
    override fun close() = delegate.close()
    override fun disconnect() = delegate.disconnect()

    @Throws(J2534Exception::class)
    override fun readVoltage(): Double = delegate.readVoltage()

    override fun getInfo(): VersionInfo? = delegate.getInfo()
}
