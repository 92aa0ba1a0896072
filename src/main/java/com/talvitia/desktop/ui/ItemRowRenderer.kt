package com.talvitia.desktop.ui

import androidx.compose.d.bL
import androidx.compose.d.n
import androidx.compose.d.o
import com.talvitia.desktop.diagnostics.FreezeData
import com.talvitia.desktop.session.DtcItem

/**
 * Renders one DtcItem per row, looked up by position in items.
 */
internal class ItemRowRenderer(
    private val items: List<DtcItem>,
    private val viewState: bL
) : (androidx.compose.b.g.c, Int, n, Int) -> Unit {
    override fun invoke(itemScope: androidx.compose.b.g.c, index: Int, composer: n, changed: Int) {
        o.a(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Mask 6 covers bits 1–2 (itemScope) and mask 48 covers bits 4–5 (index); each pair is
        // filled only when the incoming changed value leaves it zero.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.b(itemScope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.d(index)) 32 else 16)
        }
        // With bits 2, 16 and 128 set and bit 1 clear, dirty and 147 equals 146 and the row takes
        // the else branch.
        if (composer.a((dirty and 147) != 146, dirty and 1)) {
            if (o.b()) {
                o.a(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Throws if index is outside items.
            val item = items[index]
            val itemDirty = dirty and 14
            composer.b(-1436427071)
            o.a(composer, "CN(it)*338@21909L29:DtcTab.kt#q5jc3y")
            DtcFreezeCard(
                item,
                getViewState(viewState),
                composer,
                DtcItem.instances or (itemDirty shr 3 and 14) or (FreezeData.FRAME_SLOTS shl 3)
            )
            composer.h()
            if (o.b()) {
                o.c()
            }
        } else {
            composer.n()
        }
    }
}
