/*
 * Builds plot segment lists for each requested column index of a log document, using a fixed zoom,
 * pan and offset with the current width. It checks for coroutine cancellation before each column
 * and through the callback it hands to buildSegments.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.MutableState
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.PlotPoint
import com.talvitia.desktop.log.buildSegments
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ensureActive
import kotlin.coroutines.coroutineContext

internal class BuildRowsLambda(
    private val indices: Set<Int>,
    private val doc: LogDocument,
    private val zoomStart: Double,
    private val panStart: Double,
    private val offset: Double,
    private val widthState: MutableState<Int>,
) {
        suspend operator fun invoke(scope: CoroutineScope): Map<Int, List<List<PlotPoint>>> {
            val ctx = coroutineContext
            // Builds the segments per column, stopping early once the coroutine is cancelled.
            return indices.associateWith { i ->
                ctx.ensureActive()
                // The width comes from widthState at the moment each column is built and is
                // clamped to 100..3000, so 50 becomes 100 and 5000 becomes 3000.
                buildSegments(
                    doc.rows,
                    i,
                    zoomStart,
                    panStart,
                    widthState.value.coerceIn(100, 3000),
                    offset,
                ) { ctx.ensureActive() }
            }
        }
    }
