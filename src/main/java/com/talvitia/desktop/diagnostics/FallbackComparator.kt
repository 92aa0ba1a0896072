package com.talvitia.desktop.diagnostics

/** Falls back to natural string order when [comparator] ties. */
internal class FallbackComparator(
    private val comparator: Comparator<String>
) : Comparator<String> {
    /**
     * Ties fall back to natural string order, so only equal strings compare as 0.
     */
    override fun compare(a: String, b: String): Int =
        comparator.compare(a, b)
            .takeIf { it != 0 }
            ?: a.compareTo(b)
}
