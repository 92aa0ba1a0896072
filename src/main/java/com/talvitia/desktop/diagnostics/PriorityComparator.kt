package com.talvitia.desktop.diagnostics

/** Orders the priority entries first, in list order, ahead of all others. */
internal class PriorityComparator : Comparator<String> {
    private val priorityEcus = listOf("70", "87", "9D", "9E")

    /**
     * Unlisted ids map to 4, one past the last index, so they tie after listed ones.
     */
    override fun compare(a: String, b: String) =
        (priorityEcus.indexOf(a).takeIf { it >= 0 } ?: 4)
            .compareTo(priorityEcus.indexOf(b).takeIf { it >= 0 } ?: 4)

    /**
     * Orders the listed values first, in list order; any other value sorts after them.
     */
    class Common : Comparator<Int> {
        private val order = listOf(0x0C, 0x0D, 0x05, 0x04, 0x0B, 0x0F)
        /**
         * Unlisted values map to index 6, after every listed one, so they all tie.
         */
        override fun compare(x: Int, y: Int) =
            compareValues(order.indexOf(x).takeIf { it >= 0 } ?: 6, order.indexOf(y).takeIf { it >= 0 } ?: 6)
    }
}
