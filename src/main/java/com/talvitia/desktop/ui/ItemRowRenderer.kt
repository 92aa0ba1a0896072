/*
 * Draws one lazy-list row by taking the DtcItem at index and rendering it as a DtcFreezeCard.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import com.talvitia.desktop.diagnostics.FreezeData
import com.talvitia.desktop.session.DtcItem

internal class ItemRowRenderer(
    private val items: List<DtcItem>,
    private val viewState: State<FreezeData>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val item = items[index]
        // Reading viewState.value here makes this row recompose whenever that state changes.
        DtcFreezeCard(item, viewState.value)
    }
}
