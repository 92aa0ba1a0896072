/*
 * Wraps buildGraph as a (String) -> Unit object that keeps the five states it was built with and
 * passes them, together with the given name, on every call.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.talvitia.desktop.log.LogLibrarySnapshot

// Function reference to buildGraph, bound to the given states.
internal class BuildGraphReference(
    private val snapshot: State<LogLibrarySnapshot>,
    private val flag: MutableState<Boolean>,
    private val textA: MutableState<String>,
    private val textB: MutableState<String>,
    private val number: MutableState<Int>,
) : (String) -> Unit {
    override fun invoke(name: String) = onSelect(name)

    fun onSelect(name: String) {
        buildGraph(snapshot, flag, textA, textB, number, name)
    }
}
