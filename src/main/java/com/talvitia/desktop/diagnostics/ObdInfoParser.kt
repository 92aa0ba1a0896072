/*
 * Turns raw OBD vehicle-information replies into display strings. Single replies go straight to
 * decodeInfoItems, whose first byte is an item count checked against the body length for each info
 * type. Multi-frame replies go through reassembleInfo, which orders and joins the frames, derives
 * the item count from the joined length and then calls decodeInfoItems with that count prepended.
 * Both return null for any type or shape they cannot decode. infoTypeName and describeCounter
 * supply the localized labels.
 */
package com.talvitia.desktop.diagnostics

import com.talvitia.desktop.locale.localize

object ObdInfoParser {

    /**
     * Types without a label fall back to the number in two hex digits, e.g. 0x02 gives "InfoType
     * 02".
     */
    fun infoTypeName(type: Int) = when (type) {
        0x06 -> "CVN"
        0x08 -> localize("IUPR: бензиновый двигатель", "IUPR: spark ignition engine")
        0x0A -> localize("Имя ECU", "ECU name")
        0x0B -> localize("IUPR: дизельный двигатель", "IUPR: compression ignition engine")
        0x0D -> localize("Серийный номер двигателя", "Engine serial number")
        0x0F -> localize("Одобрение типа / нормы выхлопа", "Type approval / emission standard")
        else -> "InfoType %02X".format(type)
    }

    /**
     * A null result covers both malformed bodies and unknown types, so callers cannot tell them
     * apart.
     */
    fun decodeInfoItems(type: Int, data: ByteArray): List<String>? {
        if (data.isEmpty()) return null
        val itemCount = data.unsignedByteAt(0)
        // A zero count is valid only with no body: [0x00] gives an empty list, while [0x00, 0x01]
        // gives null.
        if (itemCount == 0) return if (data.size == 1) emptyList() else null
        val body = data.copyOfRange(1, data.size)
        return when (type) {
            0x08, 0x0B -> {
                // Counter types use two bytes per item, so a count of 3 needs exactly 6 body
                // bytes; each item is labelled by its index through describeCounter.
                if (body.size != itemCount * 2) return null
                (0 until itemCount).map { describeCounter(type, it) + ": " + body.unsignedWordAt(it * 2) }
            }
            0x06 -> {
                if (body.size != itemCount * 4) return null
                // Each four-byte item becomes its toHexString text with the spaces removed.
                body.toList().chunked(4).map { it.toByteArray().toHexString().replace(" ", "") }
            }
            0x0A -> {
                // Only a single item of exactly 20 bytes is accepted.
                if (itemCount != 1 || body.size != 20) return null
                decodeAsciiId(body)?.let { listOf(it) }
            }
            0x0D, 0x0F -> {
                val expected = if (type == 0x0D) 19 else 17
                // Any byte that is neither printable ASCII nor zero rejects the whole item.
                if (itemCount != 1 || body.size != expected || body.any { byteArrayOf(it).unsignedByteAt(0) !in 0x20..0x7E && it != 0.toByte() }) return null
                // Leading and trailing NULs and spaces are trimmed; an empty result or a NUL left
                // inside the text rejects it.
                val text = String(body, Charsets.US_ASCII).trim('\u0000', ' ')
                if (text.isEmpty() || text.contains('\u0000')) null else listOf(text)
            }
            else -> null
        }
    }

    fun reassembleInfo(type: Int, payloads: List<ByteArray>): List<String>? {
        // Each payload needs its sequence byte plus at least one data byte.
        if (payloads.isEmpty() || payloads.any { it.size < 2 }) return null
        // Each payload starts with its frame sequence number; repeated frames must be identical.
        val byIndex = payloads.groupBy { it.unsignedByteAt(0) }
        // A repeated sequence number is tolerated only when every copy is byte-identical.
        if (byIndex.values.any { group -> group.any { !it.contentEquals(group.first()) } }) return null
        // associate keeps the last copy of each number, which the check above makes equal to the
        // first.
        val ordered = payloads.associate { it.unsignedByteAt(0) to it.copyOfRange(1, it.size) }
        // Sequence numbers must run exactly 1..n, so frames 1,2,3 pass but 1,3 or 0,1 fail.
        if (ordered.keys.sorted() != (1..ordered.size).toList()) return null
        // Bodies are joined in sequence order, whatever order the frames arrived in.
        var body = ordered.toSortedMap().values.fold(byteArrayOf()) { acc, bytes -> acc + bytes }
        val itemCount = when (type) {
            // The count comes from the length: 10 bytes give 5 counters, while an odd length
            // rejects the reply.
            0x08, 0x0B -> if (body.size % 2 == 0) body.size / 2 else return null
            0x06 -> if (body.size % 4 == 0) body.size / 4 else return null
            else -> {
                val fixedSize = when (type) {
                    0x0A -> 20
                    0x0D -> 19
                    0x0F -> 17
                    else -> return null
                }
                // Fixed-length items may be followed by zero padding, which is cut off.
                if (body.size < fixedSize || body.drop(fixedSize).any { it != 0.toByte() }) return null
                // For example, a 20-byte ECU name followed by 4 zero bytes is cut back to 20 bytes
                // and counted as one item.
                body = body.copyOf(fixedSize)
                1
            }
        }
        // The count must fit in the single count byte, so 600 counter bytes (300 items) are
        // rejected.
        if (itemCount !in 1..0xFF) return null
        // The synthesized count byte lets decodeInfoItems apply its own length checks again.
        return decodeInfoItems(type, byteArrayOf(itemCount.toByte()) + body)
    }

    /**
     * Expects at least 20 bytes. If the fifth byte is '-', the two sides are end-trimmed
     * separately and rejoined, so "ECM\0-X" gives "ECM-X". Either side ending up empty gives null.
     */
    private fun decodeAsciiId(data: ByteArray): String? {
        if (data.any { (it.toInt() and 0xFF) !in 0x20..0x7E && it != 0.toByte() }) return null
        if (data[4] == '-'.code.toByte()) {
            val first = data.copyOfRange(0, 4).trimAscii() ?: return null
            val second = data.copyOfRange(5, 20).trimAscii() ?: return null
            return "$first-$second"
        }
        return data.trimAscii()
    }

    private fun ByteArray.trimAscii(): String? {
        // Only trailing NULs and spaces are cut, so leading spaces survive.
        val text = String(this, Charsets.US_ASCII).trimEnd('\u0000', ' ')
        return text.takeIf { it.isNotEmpty() && !it.contains('\u0000') }
    }

    /**
     * The list order matters because describeCounter maps each entry to a pair of counters.
     */
    private fun catalystNames() = listOf(
        localize("Катализатор B1", "Catalyst B1"), localize("Катализатор B2", "Catalyst B2"), localize("Основной O₂ B1", "Primary O₂ B1"), localize("Основной O₂ B2", "Primary O₂ B2"), "EGR / VVT", localize("Вторичный воздух", "Secondary air"), "EVAP", localize("Вторичный O₂ B1", "Secondary O₂ B1"), localize("Вторичный O₂ B2", "Secondary O₂ B2"),
    )
    private fun continuousMonitorNames() = listOf(
        localize("Катализатор NMHC", "NMHC catalyst"), localize("Катализатор NOx / SCR", "NOx / SCR catalyst"), localize("Адсорбер NOx", "NOx adsorber"), localize("Фильтр частиц", "Particulate filter"), localize("Датчики выхлопа", "Exhaust sensors"), "EGR / VVT", localize("Давление наддува", "Boost pressure"), localize("Топливная система", "Fuel system"),
    )
    /**
     * Counters from 2 onward come in pairs per name: even means completions and odd means
     * conditions met. For example, counter 5 maps to (5-2)/2 = 1, the second name, with
     * "conditions met". Past the list's end the label is "Counter n+1", e.g. counter 20 for type
     * 0x08.
     */
    private fun describeCounter(type: Int, counter: Int): String {
        if (counter == 0) return localize("Условия выполнения OBD", "OBD monitoring conditions")
        if (counter == 1) return localize("Циклы зажигания", "Ignition cycles")
        val names = if (type == 0x08) catalystNames() else continuousMonitorNames()
        val base = names.getOrNull((counter - 2) / 2) ?: return localize("Счётчик ${counter + 1}", "Counter ${counter + 1}")
        val suffix = if (counter % 2 == 0) localize("выполнения", "completions") else localize("условия проверки", "conditions met")
        return "$base: $suffix"
    }
}
