/*
 * Answers incoming TP20 frames for a simulated vehicle and returns the frames it would send back.
 * handleFrame handles the setup frame on ID 0x200 and the open, poll and close opcodes on ID
 * 0x740, and it collects the payload bytes of data frames in a buffer. When a frame ends a
 * message, the buffered request is parsed and answered by buildResponse. splitIntoFrames then cuts
 * the answer into numbered frames on ID 0x300. The session flag, the buffer and the sequence
 * counter are shared across calls, and the synchronized entry point serializes access to them.
 */
package com.talvitia.desktop.bridge

import com.talvitia.desktop.cache2.Tp20Frame
import kotlin.math.roundToInt
import kotlin.math.sin

class Tp20Session(
    private val vehicle: VehicleSimulator,
) {
    /**
     * Set by opcode 0xA0 and cleared by 0xA8 or by a setup frame; data frames are dropped while it
     * is false.
     */
    private var sessionOpen = false
    private var sequence = 0
    /**
     * Holds the payload bytes of consecutive data frames until a PCI 1 or 3 frame completes the
     * message.
     */
    private val buffer = mutableListOf<Int>()
    /**
     * A fixed triple used as filler in group 0x1E.
     */
    private val defaultPayload = listOf(0x25, 0, 0)

    /**
     * The private helpers run only inside this method, so the lock also covers their updates to
     * sequence.
     */
    @Synchronized
    fun handleFrame(frame: Tp20Frame): List<Tp20Frame> {
        // Returns nothing when the vehicle is silent or uses another protocol; the empty check
        // also makes data[0] below safe to read.
        if (vehicle.noEcuResponse || vehicle.protocol != ProtocolType.TP20 || frame.data.isEmpty()) {
            return emptyList()
        }
        val data = frame.data
        // A setup frame resets all session state, including the outgoing sequence, and gets a
        // fixed reply on 0x201.
        if (frame.frameId == 0x200 && data.size >= 7 && data[0] == 0x01 && data[1] == 0xC0) {
            sessionOpen = false
            sequence = 0
            buffer.clear()
            return listOf(
                Tp20Frame(
                    frameId = 0x201,
                    data = listOf(0x00, 0xD0, 0x00, 0x03, 0x40, 0x07, 0x01),
                ),
            )
        }
        if (frame.frameId != 0x740) return emptyList()
        val opcode = data[0]

        if (opcode == 0xA0) {
            sessionOpen = true
            return listOf(createPollFrame())
        }
        // A poll is answered only while the session is open.
        if (opcode == 0xA3) return if (sessionOpen) listOf(createPollFrame()) else emptyList()
        if (opcode == 0xA8) {
            sessionOpen = false
            return emptyList()
        }
        // Opcodes with high nibble 0xB or 0x9 never reach the buffer.
        if (!sessionOpen || opcode shr 4 == 0xB || opcode shr 4 == 0x9) return emptyList()

        val pci = opcode shr 4
        if (pci !in 0..3) return emptyList()
        buffer.addAll(data.drop(1))
        val output = mutableListOf<Tp20Frame>()
        if (pci == 0 || pci == 1) {
            // Worked example: opcode 0x12 gives ((0x13) and 0x0F) = 3, so the ack is 0xB3.
            val ack = 0xB0 or ((opcode + 1) and 0x0F)
            output += Tp20Frame(0x300, listOf(ack))
        }
        // PCI 1 and 3 end a message: the buffer starts with a 15-bit length.
        if (pci == 1 || pci == 3) {
            // Worked example: a buffer of [0x00, 0x02, 0x21, 0x01] gives length 2 and request
            // [0x21, 0x01]. Missing bytes count as 0.
            val length = ((buffer.getOrElse(0) { 0 } and 0x7F) shl 8) or buffer.getOrElse(1) { 0 }
            val request = buffer.drop(2).take(length)
            buffer.clear()
            output += splitIntoFrames(buildResponse(request))
        }
        return output
    }

    private fun createPollFrame(): Tp20Frame {
        return Tp20Frame(0x300, listOf(0xA1, 0x0F, 0x8A, 0xFF, 0x32, 0xFF))
    }

    private fun splitIntoFrames(payload: List<Int>): List<Tp20Frame> {
        // A two-byte size header goes before the payload, and the chunks are cut after it, so the
        // header sits in the first frame.
        val wrapped = listOf((payload.size shr 8) and 0x7F, payload.size and 0xFF) + payload
        // Worked example: a 10-byte payload becomes 12 bytes, which splits into frames of 7 and 5
        // data bytes. The first frame carries 0x20 and the last carries 0x10, each ORed with the
        // sequence.
        val chunks = wrapped.chunked(TP_BLOCK_SIZE - 1)
        return chunks.mapIndexed { index, chunk ->
            val pci = if (index == chunks.lastIndex) 0x10 else 0x20
            Tp20Frame(
                frameId = 0x300,
                data = listOf(pci or sequence) + chunk,
            ).also {
                // The sequence wraps modulo 16 and carries over to the next response.
                sequence = (sequence + 1) and 0x0F
            }
        }
    }

    private fun buildResponse(request: List<Int>): List<Int> {
        if (request == listOf(0x10, 0x89)) {
            return listOf(0x50, 0x89)
        }
        if (request == listOf(0x1A, 0x9B)) {
            return listOf(0x5A, 0x9B) +
                "03G906016FF     ".map { it.code } +
                List(10) { ' '.code } +
                "R4 2,0L EDC G000SG".map { it.code }
        }
        // For a 0x21 request, an unknown group gets 0x7F 0x21 0x31. A known group gets its triples
        // flattened after 0x61 and the group number.
        if (request.size == 2 && request[0] == 0x21) {
            val selected = responseTable()[request[1]]
            if (selected != null) return listOf(0x61, request[1]) + selected.flatten()
            return listOf(0x7F, 0x21, 0x31)
        }
        return if (request.isNotEmpty()) {
            listOf(0x7F, request[0], 0x11)
        } else {
            listOf(0x7F, 0x00, 0x13)
        }
    }

    private fun lengthPrefixed(value: String): List<Int> = listOf(0x5F, value.length) + value.map { it.code }

    private fun queryPrefixed(value: String): List<Int> = listOf(0x3F) + value.map { it.code }

    private fun responseTable(): Map<Int, List<List<Int>>> {
        // Values are recomputed from a fresh snapshot on each request. Worked example: a load of
        // 50 gives targetRpm 1600.
        val s = vehicle.snapshot()
        val targetRpm = 1000 + s.load * 12
        val actualRpm = targetRpm - 20 + 15 * sin(s.seconds * 1.3)
        // Zero while moving with throttle at or below 3; otherwise 4 + load × 0.3.
        val throttleFactor = if (s.speed > 1.0 && s.throttle <= 3.0) 0.0 else 4 + s.load * 0.3
        val voltage = s.voltage * 10
        return mapOf(
            0x01 to listOf(
                speed(s.rpm),
                sensor(0x27, 0x40, throttleFactor * 4),
                sensor(0x03, 0x32, 20 + 10 * sin(s.seconds)),
                temperature(s.coolant),
            ),
            0x02 to listOf(speed(s.rpm), load(s.load), listOf(0x10, 0x00, 0x61), temperature(s.intake)),
            0x04 to listOf(speed(s.rpm), sensor(0x06, 0x64, voltage), temperature(s.coolant), listOf(0x10, 0x00, 0x61)),
            0x05 to listOf(speed(s.rpm), load(s.load), sensor(0x07, 0x64, s.speed), listOf(0x10, 0x00, 0x61)),
            0x0A to listOf(speed(s.rpm), rpm(1000.0), rpm(actualRpm), load(s.throttle)),
            0x0B to listOf(speed(s.rpm), rpm(targetRpm), rpm(actualRpm), load(40 + s.load * 0.4)),
            0x0D to List(4) { sensor(0x33, 0x19, 128 + 3 * sin(s.seconds + it)) },
            0x10 to List(4) { listOf(0x10, 0x00, 0x61) },
            0x14 to listOf(speed(s.rpm), listOf(0x14, 0x40, 0x81), listOf(0x14, 0x40, 0x7E), listOf(0x10, 0x00, 0x61)),
            0x28 to listOf(speed(s.rpm), lengthPrefixed("COLD"), rpm(actualRpm), load(s.load)),
            0x29 to listOf(speed(s.rpm), temperature(s.coolant), queryPrefixed("03G906016FF")),
            0x1E to listOf(
                speed(s.rpm), defaultPayload, rpm(targetRpm), defaultPayload, temperature(s.intake),
            ),
            0x73 to listOf(
                speed(s.rpm),
                load(s.load),
                rpm(targetRpm),
                rpm(actualRpm),
            ),
            0x76 to listOf(
                speed(s.rpm),
                temperature(s.coolant),
                sensor(0x23, 0x0A, (if (throttleFactor > 0) 0.6 + s.load * 0.12 else 0.0) * 10),
                load(s.throttle),
            ),
            0x03 to listOf(
                speed(s.rpm),
                load(s.load),
                sensor(0x19, 0x14, 60 + s.load * 0.5),
                sensor(0x22, 0x0A, 128 + 6 * sin(s.seconds)),
                temperature(s.coolant),
                rpm(actualRpm),
                sensor(0x06, 0x64, voltage),
                load(s.throttle),
            ),
        )
    }

    // One measuring-block field: formula type, scale and the raw value clamped to a byte.
    private fun sensor(type: Int, scale: Int, value: Double) = listOf(type, scale, value.roundToInt().coerceIn(0, 255))

    /**
     * Worked example: an rpm of 800 encodes as [0x01, 0xC8, 20]. Values above 10200 clamp to 255.
     */
    private fun speed(v: Double) = sensor(0x01, 0xC8, v / 40)

    private fun load(v: Double) = sensor(0x02, 0xC8, v / 0.4)

    /**
     * Worked example: 90 encodes as 190.
     */
    private fun temperature(v: Double) = sensor(0x05, 0x0A, v + 100)

    private fun rpm(v: Double) = sensor(0x12, 0xFA, v / 10)

    companion object {
        // One byte per frame holds the PCI and sequence, which leaves 7 bytes per chunk.
        const val TP_BLOCK_SIZE = 8
    }
}
