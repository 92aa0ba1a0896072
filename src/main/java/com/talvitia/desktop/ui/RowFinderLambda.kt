/*
 * Builds a new RowFinder over a fixed document's rows each time it is invoked as a suspend call.
 */
package com.talvitia.desktop.ui

import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.RowFinder
import kotlinx.coroutines.CoroutineScope

internal class RowFinderLambda(private val doc: LogDocument) {
        suspend operator fun invoke(scope: CoroutineScope): RowFinder = RowFinder(doc.rows)
    }
