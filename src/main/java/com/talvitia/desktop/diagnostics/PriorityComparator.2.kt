package com.talvitia.desktop.diagnostics

/**
 * Orders the listed values first, in list order; any other value sorts after them.
 */
internal class PriorityComparator : Comparator<Int> {
    private val order = listOf(0x0C, 0x0D, 0x05, 0x04, 0x0B, 0x0F)
    /**
     * Unlisted values map to index 6, after every listed one, so they all tie.
     */
    override fun compare(x: Int, y: Int) =
        compareValues(order.indexOf(x).takeIf { it >= 0 } ?: 6, order.indexOf(y).takeIf { it >= 0 } ?: 6)
}
