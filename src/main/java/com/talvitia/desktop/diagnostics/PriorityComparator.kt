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
}
