package com.talvitia.desktop.cache2

interface ProbeCallback {
    fun setSelection(slot: Int, selected: List<Int>)

    /**
     * Nullable result, so callers must handle a slot with no frame.
     */
    fun getSlot(slot: Int): Tp20Frame?

    /** Optional; does nothing by default. */
    fun reset() {}
}
