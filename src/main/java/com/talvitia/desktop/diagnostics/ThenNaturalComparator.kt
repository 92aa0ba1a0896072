package com.talvitia.desktop.diagnostics

/** Break ties in ascending natural order. */
internal class ThenNaturalComparator(comparator: Comparator<Int>) : Comparator<Int> {
    private val by = comparator
    /**
     * Ascending value decides only on a tie, such as between two unlisted values.
     */
    override fun compare(x: Int, y: Int) =
        by.compare(x, y).takeIf { it != 0 } ?: compareValues(x, y)
}
