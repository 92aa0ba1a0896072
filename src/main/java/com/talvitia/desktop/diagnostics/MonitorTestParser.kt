/*
 * Decodes Mode 06 replies (0x46 is the positive reply to service 06) into scaled monitor test
 * results, each with a pass or fail status. The scale table loads lazily from a tab-separated
 * resource, keyed by hex scale id. parseMonitorResults looks up each record's scale there, scales
 * the value and both limits, and classifies the record.
 */
package com.talvitia.desktop.diagnostics

internal object MonitorTestParser {
    data class Scale(val signed: Boolean, val factor: Double, val offset: Double, val unit: String) {
        /**
         * Signed scales read the raw word as 16-bit two's complement, so 0xFFFF becomes -1 before
         * the factor and offset apply.
         */
        fun scale(raw: Int): Double = ((if (signed) raw.toShort().toInt() else raw) * factor) + offset
    }

    /**
     * Loaded once, on first use; a missing resource makes requireNotNull throw.
     */
    val scales: Map<Int, Scale> by lazy { loadScales() }

    private fun loadScales(): Map<Int, Scale> =
        requireNotNull(javaClass.getResourceAsStream("/monitor-test-scales.tsv")).bufferedReader().useLines { lines ->
            lines.filter(::isDataLine)
                .associate { line ->
                    val fields = line.split('\t')
                    // Columns: hex id, "1" for signed, factor, offset, unit. A line with fewer
                    // than five fields throws, and with a duplicate id the last line wins.
                    fields[0].toInt(16) to Scale(fields[1] == "1", fields[2].toDouble(), fields[3].toDouble(), fields[4])
                }
        }

    private fun isDataLine(line: String): Boolean = line.isNotBlank() && !line.startsWith('#')

    // Expects 0x46 followed by one or more 9-byte test records; returns null on any mismatch.
    fun parseMonitorResults(ecu: Int, expectedMid: Int, bytes: ByteArray): List<MonitorTestResult>? {
        // The length must be 1 + 9n: 19 bytes hold two records, and 10 is the minimum.
        if (bytes.size < 10 || bytes.unsignedByteAt(0) != 0x46 || (bytes.size - 1) % 9 != 0) return null
        val results = mutableListOf<MonitorTestResult>()
        for (offset in 1 until bytes.size step 9) {
            val mid = bytes.unsignedByteAt(offset)
            // Each record is mid, tid, scale id, then value, minimum and maximum as 16-bit words.
            if (mid != expectedMid) return null
            val tid = bytes.unsignedByteAt(offset + 1)
            val scaleId = bytes.unsignedByteAt(offset + 2)
            val value = bytes.unsignedWordAt(offset + 3)
            val minimum = bytes.unsignedWordAt(offset + 5)
            val maximum = bytes.unsignedWordAt(offset + 7)
            val scale = scales[scaleId]
            val value2 = scale?.scale(value)
            val min2 = scale?.scale(minimum)
            val max2 = scale?.scale(maximum)
            val status = when {
                scale == null -> TestStatus.UNKNOWN_SCALE
                // Both limits zero, or all three words 0xFFFF, mean no data; this is checked
                // before the limits are compared.
                minimum == 0 && maximum == 0 || value == 0xFFFF && minimum == 0xFFFF && maximum == 0xFFFF -> TestStatus.UNAVAILABLE
                // Reached only with a known scale, so the scaled values exist here.
                min2!! > max2!! -> TestStatus.INVALID_LIMITS
                value2!! in min2..max2 -> TestStatus.PASSED
                else -> TestStatus.FAILED
            }
            results += MonitorTestResult(
                ecu, mid, tid, scaleId, value2, min2, max2, scale?.unit ?: "", status,
                bytes.copyOfRange(offset, offset + 9).toHexString(),
            )
        }
        return results
    }
}
