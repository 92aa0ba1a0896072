package com.talvitia.desktop.ui

import androidx.compose.b.g.c
import androidx.compose.d.n
import androidx.compose.d.o
import androidx.compose.material3.at
import kotlin.Unit
import kotlin.jvm.functions.Function4

class StringItemContent(
    private val items: List<String>,
) : Function4<c, Int, n, Int, Unit> {
    /**
     * Fills in missing flag fields of changed, then renders the string at index, or takes the else
     * branch when the flags allow it.
     */
    override fun invoke(scope: c, index: Int, composer: n, changed: Int) {
        o.a(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // Only when the caller left the mask-6 field empty is it set here, to 4 or 2.
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.b(scope)) 4 else 2
        }
        // Same for the index field (mask 48), set to 32 or 16.
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.d(index)) 32 else 16
        }
        // 146 is 128+16+2, so the first argument is false only for that exact masked pattern. For
        // example, dirty 146 gives false and 147 gives true.
        if (composer.a(dirty and 147 != 146, dirty and 1)) {
            if (o.b()) {
                o.a(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // An index outside items throws IndexOutOfBoundsException.
            val item = items[index]
            val traceInProgress = dirty and 14
            composer.b(51356730)
            o.a(composer, "CN(it)*204@11670L8:LogViewer.kt#q5jc3y")
            at.a(
                item,
                null,
                0L,
                null,
                0L,
                null,
                null,
                null,
                0L,
                null,
                null,
                0L,
                0,
                false,
                0,
                0,
                null,
                null,
                composer,
                14 and (traceInProgress shr 3),
                0,
                262142,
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
