package com.talvitia.desktop.ui

// Orders the selected index after all others.
class SelectionComparator(
    private val state: ViewportState,
) : Comparator<Int> {
    /**
     * Non-selected indices compare equal, so a stable sort keeps their order.
     */
    override fun compare(a: Int, b: Int): Int = compareValues(
        if (state.highlightedId == a) 1 else 0,
        if (state.highlightedId == b) 1 else 0,
    )
}
