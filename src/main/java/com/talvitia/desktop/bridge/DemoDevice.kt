package com.talvitia.desktop.bridge

import com.talvitia.desktop.cache2.Tp20Frame
import com.talvitia.desktop.diagnostics.DiagnosticAddress
import com.talvitia.desktop.diagnostics.EcuCompatibility
import com.talvitia.desktop.diagnostics.Manufacturer
import com.talvitia.desktop.dtc.DtcCodeItem
import com.talvitia.desktop.dtc.DtcSampleData
import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruMsg
import com.talvitia.desktop.j2534.VersionInfo
import java.util.concurrent.DelayQueue
import java.util.concurrent.Delayed
import java.util.concurrent.TimeUnit
import kotlin.math.roundToInt

/**
 * The simulated adapter: a [PassThruDevice] whose bus holds the vehicle of [simulator].
 *
 * On ISO 15765 the engine ECU answers OBD requests to the functional 0x7DF and the physical 0x7E0
 * on 0x7E8, and Mode 22 on every address of the [manufacturer]'s [VehicleProfiles]. As with a real
 * J2534 ISO 15765 channel, the device reassembles: one reply message carries the whole payload
 * after the 4-byte CAN id. On raw CAN, frames to 0x200/0x740 go to the simulated TP2.0 ECU.
 * Replies pass only through the filters that are set, as on a real device.
 */
class DemoDevice(
    private val simulator: VehicleSimulator,
    private val manufacturer: Manufacturer = Manufacturer.VAG,
) : PassThruDevice {
    private class Filter(val type: Int, val mask: PassThruMsg?, val pattern: PassThruMsg?)

    /** A reply on the bus: readable once the ECU's reply time after the request has passed. */
    private class Reply(val msg: PassThruMsg, private val order: Long) : Delayed {
        private val due = System.nanoTime() + REPLY_TIME_NS
        override fun getDelay(unit: TimeUnit): Long = unit.convert(due - System.nanoTime(), TimeUnit.NANOSECONDS)
        // Replies leave in the order they were sent, those due at the same time included.
        override fun compareTo(other: Delayed): Int = compareValuesBy(this, other as Reply, { it.due }, { it.order })
    }

    private val tp20 = Tp20Session(simulator)
    private val rx = DelayQueue<Reply>()
    private var sent = 0L
    private val filters = linkedMapOf<Int, Filter>()
    private var nextFilterId = 1
    // -1 while no channel is connected.
    private var protocolId = -1
    private var connectFlags = 0
    // Conditions captured at the first freeze-frame read after the faults came on.
    private var frozen: VehicleSnapshot? = null
    private val didBytes by lazy { VehicleProfiles.pidRequests(manufacturer) }

    override fun getInfo(): VersionInfo = VersionInfo("SIM-1.0", "DemoDevice", "04.04")

    override fun transmit(request: PassThruMsg): PassThruMsg = throw notSupported("fast init")

    override fun readData(pid: Int): ByteArray = throw notSupported("five-baud init")

    override fun readVoltage(): Double = simulator.snapshot().voltage

    @Synchronized override fun clearFilters() = filters.clear()

    // The simulated bus sends no periodic messages.
    override fun stopPeriodic() {}

    override fun clearRx() = rx.clear()

    @Synchronized override fun stopFilter(filterId: Int) {
        filters.remove(filterId)
    }

    @Synchronized
    override fun startFilter(type: Int, mask: PassThruMsg?, pattern: PassThruMsg?, flowControl: PassThruMsg?): Int {
        check(protocolId >= 0) { "not connected" }
        filters[nextFilterId] = Filter(type, mask, pattern)
        return nextFilterId++
    }

    override fun readMessages(max: Int, timeoutMs: Int): List<PassThruMsg> {
        val first = rx.poll(timeoutMs.toLong(), TimeUnit.MILLISECONDS) ?: return emptyList()
        return (listOf(first) + List(minOf(max - 1, rx.size)) { rx.poll() }.filterNotNull()).map { it.msg }
    }

    @Synchronized
    override fun writeMessages(msg: PassThruMsg, timeoutMs: Int): Int {
        check(protocolId >= 0) { "not connected" }
        val id = (0..3).fold(0) { acc, i -> (acc shl 8) or (msg.Data[i].toInt() and 0xFF) }
        val extension = if (msg.TxFlags and 0x80 != 0) msg.Data[4].toInt() and 0xFF else null
        val data = (4 + (if (extension == null) 0 else 1) until msg.DataSize).map { msg.Data[it].toInt() and 0xFF }
        if (protocolId == 5) {
            if (id == 0x200 || id == 0x740) {
                tp20.handleFrame(Tp20Frame(id, data)).forEach { deliver(it.frameId, null, it.data) }
            }
        } else if (!simulator.noEcuResponse && data.isNotEmpty()) {
            // The OBD ECU answers on 0x7E8; other ECUs exist only where the profile names them.
            val address = if (extension == null && (id == 0x7DF || id == 0x7E0)) EcuCompatibility.defaultRange
            else didBytes.keys.firstOrNull { it.first.txId == id && it.first.txExtension == extension }?.first
            val reply = address?.let { answer(it, id == 0x7DF, data) }
            if (address != null && reply != null) deliver(address.rxId, address.rxExtension, reply)
        }
        return 1
    }

    override fun open() {}

    @Synchronized override fun disconnect() = close()

    @Synchronized
    override fun close() {
        protocolId = -1
        filters.clear()
        rx.clear()
    }

    /** ISO 15765 (11- and 29-bit) and raw CAN connect; K-line and J1850 are not on this bus. */
    @Synchronized
    override fun setParameter(protocolId: Int, flags: Int, baud: Int) {
        close()
        if (protocolId != 5 && protocolId != 6) {
            throw J2534Exception("PassThruConnect(protocol=0x%02X): ERR_NOT_SUPPORTED".format(protocolId), 1)
        }
        this.protocolId = protocolId
        connectFlags = flags
    }

    private fun notSupported(what: String) = J2534Exception("$what: ERR_NOT_SUPPORTED", 1)

    /** The reply payload of the ECU at [address], or null when it stays silent. */
    private fun answer(address: DiagnosticAddress, functional: Boolean, request: List<Int>): List<Int>? {
        val service = request[0]
        val args = request.drop(1)
        return when {
            service == 0x22 && !functional -> readDids(address, args)
            address == EcuCompatibility.defaultRange && service in setOf(0x01, 0x02, 0x03, 0x04, 0x06, 0x07, 0x09, 0x0A) ->
                obd(service, args)
            functional -> null
            else -> listOf(0x7F, service, 0x11)
        }
    }

    private fun obd(service: Int, args: List<Int>): List<Int>? {
        val faults = simulator.faultsActive
        val reply = mutableListOf(service + 0x40)
        when (service) {
            // Up to six PIDs per request; unsupported ones are left out, and none at all is silence.
            0x01 -> {
                val snapshot = simulator.snapshot()
                args.take(6).forEach { pid -> pidBytes(pid, snapshot, livePids())?.let { reply += pid; reply += it } }
                if (reply.size == 1) return null
            }
            0x02 -> {
                frozen = if (faults) frozen ?: simulator.snapshot() else null
                // Without a stored frame only PID 02 is there, and it gives 00 00.
                val pids = if (frozen == null) listOf(0x02) else livePids() - 0x01 + 0x02
                args.chunked(2).filter { it.size == 2 && it[1] == 0 }.forEach { (pid, frame) ->
                    val bytes = if (pid == 0x02) storedCodes().firstOrNull()?.let(::dtcBytes) ?: listOf(0, 0)
                    else pidBytes(pid, frozen, pids)
                    bytes?.let { reply += listOf(pid, frame) + it }
                }
                if (reply.size == 1) return null
            }
            // Permanent codes (0A) are the confirmed ones, as stored (03); 07 gives the pending ones.
            0x03, 0x07, 0x0A -> {
                val codes = when {
                    !faults -> emptyList()
                    service == 0x07 -> DtcSampleData.codes.filter { it.status == DtcCodeItem.CodeStatus.PENDING }
                    else -> storedCodes()
                }
                reply += codes.size
                codes.forEach { reply += dtcBytes(it) }
            }
            0x04 -> {
                simulator.faultsActive = false
                frozen = null
            }
            // One oxygen-sensor test (MID 01, TID 01, 0.000122 V a count): lean while the faults are on.
            0x06 -> when (args.firstOrNull()) {
                0 -> reply += listOf(0) + bitmap(0, listOf(0x01))
                0x01 -> reply += listOf(0x01, 0x01, 0x0A) + word(if (faults) 2459.0 else 3689.0) + word(3279.0) + word(4098.0)
                else -> return null
            }
            0x09 -> {
                // The CALID is the engine ECU's part number (22 F187), padded to 16 bytes.
                val calid = didBytes[EcuCompatibility.defaultRange to 0xF187]?.copyOf(16)
                when (args.firstOrNull()) {
                    0 -> reply += listOf(0) + bitmap(0, listOfNotNull(0x02, calid?.let { 0x04 }))
                    0x02 -> reply += listOf(0x02, 1) + VehicleProfiles.vinFor(manufacturer).map { it.code }
                    0x04 -> reply += listOf(0x04, 1) + (calid ?: return null).map { it.toInt() and 0xFF }
                    else -> return null
                }
            }
        }
        return reply
    }

    private fun livePids(): List<Int> =
        listOf(0x01, 0x04, 0x05, 0x0C, 0x0D, 0x0F, 0x11, 0x42).filter { it != 0x05 || !simulator.coolantUnavailable }

    /** The data bytes of [pid] from [s]; range PIDs give the bitmap of [pids]. */
    private fun pidBytes(pid: Int, s: VehicleSnapshot?, pids: List<Int>): List<Int>? = when {
        // A range with nothing above its base is not answered, except 00.
        pid % 0x20 == 0 -> bitmap(pid, pids).takeIf { pid == 0 || pids.any { it > pid } }
        // Relative throttle answers though no map lists it, as on ECUs whose maps leave PIDs out.
        pid == 0x45 && s != null -> listOf(byte(s.throttle * 2.55))
        pid !in pids || s == null -> null
        pid == 0x01 -> listOf(if (simulator.faultsActive) 0x80 or storedCodes().size else 0, 0x07, 0x65, 0x00)
        pid == 0x04 -> listOf(byte(s.load * 2.55))
        pid == 0x05 -> listOf(byte(s.coolant + 40))
        pid == 0x0C -> word(s.rpm * 4)
        pid == 0x0D -> listOf(byte(s.speed))
        pid == 0x0F -> listOf(byte(s.intake + 40))
        pid == 0x11 -> listOf(byte(s.throttle * 2.55))
        pid == 0x42 -> word(s.voltage * 1000)
        else -> null
    }

    /**
     * Supported-PID bitmap for base..base+0x20: the top bit of the first byte is base+1, and the last
     * bit announces the next range.
     */
    private fun bitmap(base: Int, pids: List<Int>): List<Int> {
        var bits = if (pids.any { it > base + 0x20 }) 1L else 0L
        pids.filter { it in base + 1..base + 0x20 }.forEach { bits = bits or (1L shl (base + 0x20 - it)) }
        return List(4) { ((bits ushr (24 - 8 * it)) and 0xFF).toInt() }
    }

    private fun readDids(address: DiagnosticAddress, args: List<Int>): List<Int> {
        // DIDs the ECU holds, in request order; none of them gives requestOutOfRange.
        val found = args.chunked(2).filter { it.size == 2 }.flatMap { (high, low) ->
            didBytes[address to ((high shl 8) or low)]?.let { listOf(high, low) + it.map { b -> b.toInt() and 0xFF } }.orEmpty()
        }
        return if (found.isEmpty()) listOf(0x7F, 0x22, 0x31) else listOf(0x62) + found
    }

    private fun storedCodes() =
        if (simulator.faultsActive) DtcSampleData.codes.filter { it.status == DtcCodeItem.CodeStatus.STORED } else emptyList()

    // "P2187" gives 21 87: the letter in the top two bits, then the four digits.
    private fun dtcBytes(item: DtcCodeItem): List<Int> {
        val value = item.code.substring(1).toInt(16)
        return listOf(("PCBU".indexOf(item.code[0]) shl 6) or (value shr 8), value and 0xFF)
    }

    private fun byte(value: Double) = value.roundToInt().coerceIn(0, 0xFF)

    private fun word(value: Double) = value.roundToInt().coerceIn(0, 0xFFFF).let { listOf(it shr 8, it and 0xFF) }

    /** Queues a reply from [id] when a pass or flow-control filter lets it through. */
    private fun deliver(id: Int, extension: Int?, payload: List<Int>) {
        val msg = PassThruMsg().apply {
            ProtocolID = protocolId
            RxStatus = (connectFlags and 0x100) or (if (extension == null) 0 else 0x80)
            val bytes = List(4) { (id ushr (24 - 8 * it)) and 0xFF } + listOfNotNull(extension) + payload
            bytes.forEachIndexed { i, b -> Data[i] = b.toByte() }
            DataSize = bytes.size
        }
        fun Filter.matches(): Boolean {
            val m = mask ?: return true
            return (0 until m.DataSize).all { i ->
                i < msg.DataSize && (msg.Data[i].toInt() xor (pattern?.Data?.get(i)?.toInt() ?: 0)) and m.Data[i].toInt() == 0
            }
        }
        if (filters.values.none { it.type == 2 && it.matches() } && filters.values.any { it.type != 2 && it.matches() }) rx.add(Reply(msg, sent++))
    }

    private companion object {
        /** How long the simulated ECU takes to answer, as an engine ECU on CAN does. */
        const val REPLY_TIME_NS = 20_000_000L
    }
}
