/*
 * Builds the row indices the table shows: rows whose time lies in the typed range and whose cells
 * contain the search text, sorted by the chosen column. Settings are read once, and the work runs
 * on the default dispatcher.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.log.LogDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

internal class FilterAndSortLoader(
    private val state: ViewportState,
    private val loading: MutableState<Boolean>,
    private val document: LogDocument,
    private val indices: MutableState<List<Int>>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        loading.value = true
        try {
            val query = state.searchQuery
            val column = state.sortColumn
            val descending = state.sortDescending
            // An empty or unparsable bound becomes infinite, so timeFrom "5" with timeTo "" keeps
            // rows with time of at least 5.
            val lower = state.timeFrom.toDoubleOrNull() ?: Double.NEGATIVE_INFINITY
            val upper = state.timeTo.toDoubleOrNull() ?: Double.POSITIVE_INFINITY
            indices.value = withContext(Dispatchers.Default) {
                val result = ArrayList<Int>()
                document.rows.forEachIndexed { index, row ->
                    if (index % 1024 == 0) currentCoroutineContext().ensureActive()
                    // A NaN time is never inside the range, even with both bounds infinite.
                    if (row.time in lower..upper &&
                        (query.isBlank() || row.cells.any { it.contains(query, ignoreCase = true) })
                    ) result.add(index)
                }
                // Column 0 sorts by time, and column n sorts by values[n - 1].
                fun value(index: Int): Double =
                    if (column == 0) document.rows[index].time else document.rows[index].values[column - 1]

                // Non-finite values go last; equal values keep their row order.
                result.sortedWith { a, b ->
                    val x = value(a)
                    val y = value(b)
                    val nx = !x.isFinite()
                    val ny = !y.isFinite()
                    val c = when {
                        nx && ny -> 0
                        nx -> 1
                        ny -> -1
                        descending -> y.compareTo(x)
                        else -> x.compareTo(y)
                    }
                    // Ties, including two non-finite values, fall back to ascending row index even
                    // when descending is set.
                    if (c == 0) a.compareTo(b) else c
                }
            }
        } finally {
            // Runs on cancellation or failure too, so loading never stays true; indices then keeps
            // its previous list.
            loading.value = false
        }
    }
}
