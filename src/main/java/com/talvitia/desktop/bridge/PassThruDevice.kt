package com.talvitia.desktop.bridge

import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg
import com.talvitia.desktop.j2534.VersionInfo

/**
 * Only status and resetDevice have defaults; every other member must be implemented.
 */
interface PassThruDevice {
    fun getInfo(): VersionInfo?
    /** Fast init: sends [request] and returns the ECU's reply. */
    @Throws(J2534Exception::class)
    fun transmit(request: PassThruMsg): PassThruMsg
    /** Five-baud init to address [pid]; returns the key bytes. */
    @Throws(J2534Exception::class)
    fun readData(pid: Int): ByteArray

    /** Reads the battery voltage. */
    @Throws(J2534Exception::class)
    fun readVoltage(): Double
    /** Stops periodic messages, clears the filters and the receive buffer. */
    fun resetDevice() {
        stopPeriodic(); clearFilters(); clearRx()
    }
    fun clearFilters()
    /** Stops the periodic messages (IOCTL CLEAR_PERIODIC_MSGS). */
    fun stopPeriodic()
    /** Clears the receive buffer (IOCTL CLEAR_RX_BUFFER). */
    fun clearRx()
    /** Stops the filter [filterId]. */
    fun stopFilter(filterId: Int)
    fun startFilter(type: Int, mask: PassThruMsg?, pattern: PassThruMsg?, flowControl: PassThruMsg?): Int
    fun readMessages(max: Int, timeoutMs: Int): List<PassThruMsg>
    fun writeMessages(msg: PassThruMsg, timeoutMs: Int): Int

    /** Opens the device. */
    fun open()
    fun disconnect()
    fun close()

    /** Status code of the device; 0 unless an implementation reports one. */
    val status: Int get() = 0
    /** Connects a channel with this protocol id, flags and baud rate. */
    fun setParameter(protocolId: Int, flags: Int, baud: Int)
}
