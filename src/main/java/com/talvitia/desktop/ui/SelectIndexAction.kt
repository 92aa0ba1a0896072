/*
 * Callback that records the given row index as the pinned row in the viewport state.
 */
package com.talvitia.desktop.ui

internal class SelectIndexAction(
    private val state: ViewportState,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        state.pinnedRowIndex = index
    }
}
