/*
 * Item content for a lazy list of plain strings that draws each entry as unstyled Text. The index
 * must lie within items.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

class StringItemContent(
    private val items: List<String>,
) {
    /**
     * Renders the string at index.
     */
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        Text(item)
    }
}
