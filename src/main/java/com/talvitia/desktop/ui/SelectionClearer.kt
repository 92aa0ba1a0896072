/*
 * Scrolls the list to the row requested in scrollToRow and then clears the request. The position
 * comes from the filtered indices, and a row missing from them leaves the request in place.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class SelectionClearer(
    private val state: ViewportState,
    private val listState: LazyListState,
    private val indices: MutableState<List<Int>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val selected = state.scrollToRow ?: return
        val position = indices.value.indexOf(selected)
        if (position >= 0) {
            listState.scrollToItem(position); state.scrollToRow = null
        }
    }
}
