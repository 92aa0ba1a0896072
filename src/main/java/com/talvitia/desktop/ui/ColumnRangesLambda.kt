/*
 * Wraps the column-range computation for one fixed document as a suspend call that returns
 * columnRanges(doc).
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.SeriesRange
import com.talvitia.desktop.log.columnRanges
import kotlinx.coroutines.CoroutineScope

internal class ColumnRangesLambda(private val doc: LogDocument) {
        suspend operator fun invoke(scope: CoroutineScope): List<SeriesRange> = columnRanges(doc)
    }
