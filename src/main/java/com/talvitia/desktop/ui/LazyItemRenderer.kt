package com.talvitia.desktop.ui

import androidx.compose.b.g.B
import androidx.compose.b.g.c
import androidx.compose.d.n
import androidx.compose.d.o
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.LogRow

class LazyItemRenderer(
    private val items: List<Any?>,
    private val log: LogDocument,
    private val viewport: ViewportState,
    private val row: LogRow?,
    private val listState: B,
) : (c, Int, n, Int) -> Unit {
    override fun invoke(
        p1: c,
        p2: Int,
        p3: n,
        p4: Int,
    ) = renderItem(p1, p2, p3, p4)

    fun renderItem(
        itemScope: c,
        index: Int,
        composer: n,
        changed: Int,
    ) {
        o.a(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Bits already present in changed are kept; when bits 6 or 48 are clear, each argument's
        // slot gets 4 or 2, then 32 or 16.
        val i =
          changed or
              (
                  (if ((changed and 6) != 0) 0 else if (composer.b(itemScope)) 4 else 2) or
                      (if ((changed and 48) != 0) 0 else if (composer.d(index)) 32 else 16)
              )
        if (composer.a((i and 147) != 146, i and 1)) {
            if (o.b()) {
                o.a(
                    802480018,
                    i,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // Each entry of items must be a Number; its integer value names the lane.
            val laneIndex = (items[index] as Number).toInt()
            composer.b(-209851005)
            o.a(composer, "CN(col)*94@7385L130:LogGraphControls.kt#q5jc3y")
            // Cells are offset by one, so lane 0 reads cell 1; a missing row or cell, or blank
            // text, shows a dash.
            LogGraphValueRow(
                log = log,
                viewport = viewport,
                laneIndex = laneIndex,
                cellValue = row?.cells?.get(laneIndex + 1)?.ifBlank { "—" } ?: "—",
                showPinnedValue = !listState.e(),
                composer = composer,
                // Stability bits of the log and viewport, plus the index's change bits
                changed = LogDocument.stability or (ViewportState.stability shl 3) or (0x380 and ((0xe and i) shl 3)),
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
