package com.talvitia.desktop.protocol

import com.talvitia.desktop.j2534.J2534Exception
import com.talvitia.desktop.j2534.PassThruErrors
import com.talvitia.desktop.j2534.PassThruMsg

/**
 * Text forms of the bridge's line protocol. A [PassThruMsg] is one line,
 * `protocolId,rxStatus,txFlags,timestamp,hexData` with decimal numbers and uppercase hex data,
 * e.g. `6,0,64,0,000007E00201`. It holds no spaces or semicolons, so it fits as a command argument
 * and in a FILTER list.
 */
object MessageCodec {

    fun serialize(msg: PassThruMsg): String =
        "${msg.ProtocolID},${msg.RxStatus},${msg.TxFlags},${msg.Timestamp}," +
            msg.payloadBytes().joinToString("") { "%02X".format(it) }

    fun deserialize(line: String): PassThruMsg {
        val parts = line.trim().split(',')
        require(parts.size == 5) { "bad bridge message: $line" }
        val data = hexToBytes(parts[4])
        return PassThruMsg().apply {
            ProtocolID = parts[0].toInt()
            RxStatus = parts[1].toInt()
            TxFlags = parts[2].toInt()
            Timestamp = parts[3].toInt()
            data.copyInto(Data)
            DataSize = data.size
        }
    }

    /** "OK <accepted> <writeTimeouts>" gives (accepted, writeTimeouts); a missing number is 0. */
    fun parseStatus(r: String): Pair<Int, Int> {
        val fields = r.removePrefix("OK").trim().split(' ')
        return (fields.getOrNull(0)?.toIntOrNull() ?: 0) to (fields.getOrNull(1)?.toIntOrNull() ?: 0)
    }

    /**
     * "ERR <code> <text>" becomes a [J2534Exception] with the bridge's J2534 code, so that its
     * transient codes stay transient. A line without a code gets -1, outside the J2534 range.
     */
    fun parseError(r: String): Throwable {
        val rest = r.removePrefix("ERR").trim()
        val code = rest.substringBefore(' ').toIntOrNull()
        val text = if (code == null) rest else rest.substringAfter(' ', "").trim()
        val name = PassThruErrors.getErrorName(code ?: -1)
        return J2534Exception(if (text.isEmpty()) "bridge: $name" else "bridge: $name — $text", code ?: -1)
    }

    /** "0A1B" or "0A 1B" gives bytes 0x0A, 0x1B. */
    fun hexToBytes(hex: String): ByteArray {
        val digits = hex.filterNot { it.isWhitespace() }
        require(digits.length % 2 == 0) { "odd hex length: $hex" }
        return ByteArray(digits.length / 2) { digits.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
    }
}
