package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState

// Function reference to toggle, bound to an index and a list state.
internal class ToggleReference(
    private val index: Int,
    private val state: MutableState<List<String>>,
) : (String) -> Unit {
    /**
     * Lets an instance be passed wherever a (String) -> Unit callback is expected.
     */
    override fun invoke(name: String) = onToggle(name)

    fun onToggle(name: String) {
        // The index is fixed at construction; only the name varies per call.
        toggle(index, state, name)
    }
}
