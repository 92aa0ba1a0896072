package com.talvitia.desktop.bridge

import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg
import com.talvitia.desktop.j2534.VersionInfo

/**
 * Only getStatus has a default; every other member must be implemented.
 */
interface PassThruDevice {
    fun getInfo(): VersionInfo
    @Throws(J2534Exception::class)
    fun transmit(request: PassThruMsg): PassThruMsg
    @Throws(J2534Exception::class)
    fun readData(pid: Int): ByteArray?

    /** Reads the battery voltage. */
    @Throws(J2534Exception::class)
    fun readVoltage(): Double
    fun resetDevice()
    fun clearFilters()
    fun stopPeriodic()
    fun disconnectChannel(channelId: Int)
    fun startFilter(channelId: Int, mask: PassThruMsg, pattern: PassThruMsg, flowControl: PassThruMsg): Int
    fun readMessages(channelId: Int, num: Int): List<PassThruMsg>
    fun writeMessages(msg: PassThruMsg, num: Int): Int
    
    fun disconnect()
    fun close()

    /** Status code of the device; 0 unless an implementation reports one. */
    fun getStatus(): Int = 0
    fun setParameter(channelId: Int, parameter: Int, value: Int)
}
