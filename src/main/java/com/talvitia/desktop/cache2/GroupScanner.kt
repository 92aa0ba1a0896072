/*
 * Walks measuring groups in order, reading each through the injected callback, parsing the reply
 * and keeping only groups that yield at least one non-empty field. The before hook runs ahead of
 * every read. Progress receives the number of groups handled and the number kept. An Unsupported
 * reply stops the scan as complete but unsupported, and failed reads end it as incomplete.
 */
package com.talvitia.desktop.cache2

class GroupScanner(
    private val read: (Int) -> List<Int>?,
    private val recover: () -> Boolean,
    private val log: (String) -> Unit
) {
    class ScanResult(
        val groups: List<Tp20Group>,
        val complete: Boolean,
        val unsupported: Boolean
    )

    suspend fun scan(
        range: IntRange = 1..255,
        before: suspend () -> Unit = {},
        progress: (Int, Int) -> Unit = { _, _ -> }
    ): ScanResult {
        val out = mutableListOf<Tp20Group>()
        var done = 0
        for (g in range) {
            before()
            val payload = readGroup(g) ?: return ScanResult(out, false, false)
            val parsed = ResponseParser.parseResponse(payload, g)
            when (parsed) {
                is ResponseParser.ParseResult.Fields -> {
                    val built = buildGroup(g, parsed.fields)
                    if (built.fields.isNotEmpty()) out += built
                }
                // Returns at once, keeping the groups already gathered; progress is not reported
                // for this group.
                ResponseParser.ParseResult.Unsupported -> return ScanResult(out, true, true)
                is ResponseParser.ParseResult.Absent, ResponseParser.ParseResult.Garbled -> Unit
            }
            progress(++done, out.size)
        }
        return ScanResult(out, true, false)
    }

    private fun readGroup(g: Int): List<Int>? {
        // At most two tries; a false from recover gives up before the second.
        for (attempt in 0 until 2) {
            try {
                return read(g)
            } catch (e: Tp20Exception) {
                log("TP20-SCAN group=${KwpNames.padGroup(g)} attempt=${attempt + 1} failed: ${e.reason}")
                if (!recover()) return null
            }
        }
        return null
    }
}
