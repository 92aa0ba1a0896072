/*
 * Reads one round of measuring groups and collects decoded values into a snapshot. The source's
 * selected ids are read first, followed by up to six distinct desired groups, deduplicated. Only
 * desired groups add KWP_ keys. The fields matching source.rpm with formula 0x01 and source.speed
 * with formula 0x07 are copied to 0C and 0D whichever group holds them. Failed reads and non-field
 * replies are counted and skipped; the two closing reasons are rethrown.
 */
package com.talvitia.desktop.cache2

class MeasurementReader(private val source: Tp20ProbeData) {
    class Snapshot(
        val values: Map<String, Double>,
        val requests: Int,
        val failed: Int,
        val groupNs: Long
    )

    fun planGroups(desired: List<Int>): List<Int> {
        val wanted = desired.distinct().take(6)
        return (source.getSelectedIds() + wanted).distinct()
    }

    fun readMeasurements(
        desired: List<Int>,
        read: (Int) -> List<Int>?,
        nowNs: () -> Long = System::nanoTime
    ): Snapshot {
        val wanted = desired.distinct().take(6).toSet()
        val out = mutableMapOf<String, Double>()
        val ids = planGroups(desired)
        var failed = 0
        val started = nowNs()
        
        for (g in ids) {
            val resp = try {
                read(g)
            } catch (e: Tp20Exception) {
                failed++
                if (e.reason == "channel closed" || e.reason == "disconnected by ECU") throw e
                continue
            }
            val parsed = ResponseParser.parseResponse(resp, g)
            if (parsed !is ResponseParser.ParseResult.Fields) {
                failed++
                continue
            }
            parsed.fields.forEachIndexed { i, f ->
                val value = PidDecoder.decode(f).value ?: return@forEachIndexed
                val key = KwpNames.formatField(g, i + 1)
                if (g in wanted) {
                    out[key] = value
                }
                
                if (source.rpm == MeasureGroup(g, i + 1) && f.formula == 0x01) {
                    out["0C"] = value
                }
                if (source.speed == MeasureGroup(g, i + 1) && f.formula == 0x07) {
                    out["0D"] = value
                }
            }
        }
        val groupNs = nowNs() - started
        
        // Rebuilds the map so that 0C and 0D come first, since mutableMapOf keeps insertion order.
        val obdMeasurements = mutableMapOf<String, Double>()
        out["0C"]?.let { obdMeasurements["0C"] = it }
        out["0D"]?.let { obdMeasurements["0D"] = it }
        
        val others = out.filter { it.key != "0C" && it.key != "0D" }
        obdMeasurements.putAll(others)
        
        // Reports the mean time per group, e.g. 60 ms over 3 groups gives 20 ms; an empty plan
        // gives 0.
        return Snapshot(obdMeasurements, ids.size, failed, if (ids.isEmpty()) 0 else groupNs / ids.size)
    }
}
