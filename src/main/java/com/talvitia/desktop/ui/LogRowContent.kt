package com.talvitia.desktop.ui

import androidx.compose.b.c_2
import androidx.compose.b.f.aa
import androidx.compose.b.f.ak
import androidx.compose.b.f.aq
import androidx.compose.b.f.b
import androidx.compose.b.g.c
import androidx.compose.b.p
import androidx.compose.d.bS
import androidx.compose.d.g.w
import androidx.compose.d.i
import androidx.compose.d.n
import androidx.compose.d.o
import androidx.compose.e.e_2
import androidx.compose.e.m_2
import androidx.compose.e.o.g
import androidx.compose.e.s_2
import androidx.compose.e.x.L
import androidx.compose.e.x.a_2
import androidx.compose.e.y.f
import androidx.compose.e.y.u
import androidx.compose.material3.at
import com.talvitia.desktop.log.LogColumn
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.log.LogRow
import com.talvitia.desktop.theme.DesktopTheme
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function4

class LogRowContent(
    private val rowIndices: List<Int>,
    private val logDocument: LogDocument,
    private val viewport: ViewportState,
    private val visibleColumns: List<Int>,
    private val columnWidths: w<Int, Float>,
) : Function4<c, Int, n, Int, Unit> {
    override fun invoke(scope: c, index: Int, composer: n, changed: Int) {
        o.a(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or if (composer.b(scope)) 4 else 2
        }
        if ((changed and 48) == 0) {
            dirty = dirty or if (composer.d(index)) 32 else 16
        }
        if (composer.a(dirty and 147 != 146, dirty and 1)) {
            if (o.b()) {
                o.a(
                    802480018,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
                )
            }
            // index is a position in rowIndices, while itemIndex is a position in
            // logDocument.rows. Both lookups throw when out of range.
            val itemIndex = rowIndices[index]
            val scopeDirty = dirty and 14
            composer.b(-1144511157)
            o.a(composer, "CN(index)*286@19147L24,285@18945L1771:LogViewer.kt#q5jc3y")
            // Throws ClassCastException if the stored row is not a LogRow.
            val row = logDocument.rows[itemIndex] as LogRow
            // Read once per call. A null anchor means no row gets the anchor tint.
            val anchor = viewport.anchor
            // The anchored row is tinted, the other rows alternate their background
            val background = c_2.a(
                aq.a(s_2.b_3, 0.0f, 1, null),
                if (anchor == null || anchor != itemIndex) {
                    // Stripes follow the document row number, not the list position. Filtered rows
                    // 2 and 4 both get the variant colour even when shown next to each other.
                    if (itemIndex % 2 == 0) DesktopTheme.primaryVariantColor else DesktopTheme.primaryColor
                } else {
                    androidx.compose.e.h.o.a(DesktopTheme.surfaceColor, 0.25f, 0.0f, 0.0f, 0.0f, 14, null)
                },
                null,
                2,
                null,
            )

            o.a(composer, -1283839189, "CC(remember):LogViewer.kt#9igjgp")
            // A new SelectIndexAction is built when this is true, so clicks always target the
            // current viewport and itemIndex.
            val invalid = composer.c(viewport) or
                (((scopeDirty and 112) xor 48) > 32 && composer.d(itemIndex) || (scopeDirty and 48) == 32)
            val cached = composer.s()
            val remembered = if (!invalid && cached !== n.a.a()) {
                cached
            } else {
                val action = SelectIndexAction(viewport, itemIndex)
                // Stored as a remembered value, not created as a node
                composer.a(action as Any)
                action
            }
            @Suppress("UNCHECKED_CAST")
            val onClick = remembered as Function0<Unit>
            o.a(composer)

            val clickable = p.a(background, false, null, null, null, onClick, 15, null)
            val rowModifier = aq.b(clickable, f.d(34.0f))
            val verticalAlignment = e_2.a.k()
            // 384 shr 3 is 48. Masking with 14 gives 0 and with 112 gives 48, so 48 is passed.
            val rowChanged = 384
            o.a(
                composer,
                844473419,
                "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo",
            )
            val measurePolicy = ak.a(
                b.a.a(),
                verticalAlignment,
                composer,
                (14 and (rowChanged shr 3)) or (112 and (rowChanged shr 3)),
            )
            o.a(
                composer,
                -1159599143,
                "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh",
            )
            val compositeKeyHash = i.c(composer, 0).hashCode()
            val localMap = composer.t()
            val materialized = m_2.a(composer, rowModifier)
            val factory = g.a.a()
            o.a(
                composer,
                -553112988,
                "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp",
            )
            if (composer.a() !is androidx.compose.d.c_2) {
                i.a()
            }
            composer.o()
            if (composer.b()) {
                composer.a(factory)
            } else {
                composer.p()
            }
            val updater = bS.c(composer)
            bS.a(updater, measurePolicy, g.a.e())
            bS.a(updater, localMap, g.a.d())
            bS.a(updater, compositeKeyHash, g.a.f())
            bS.a(updater, g.a.g())
            bS.a(updater, materialized, g.a.c())
            o.a(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            o.a(composer, -1150572941, "C287@19273L109:LogViewer.kt#q5jc3y")
            at.a(
                row.lineNumber.toString(),
                aa.a(aq.a(s_2.b_3, f.d(75.0f)), f.d(6.0f)),
                DesktopTheme.onErrorColor,
                null,
                u.a(12),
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
                24624,
                0,
                262120,
            )
            composer.b(239984182)
            o.a(composer, "*290@19612L1032")
            // Column 0 is the time text. Other columns use columns[columnIndex - 1] but
            // cells[columnIndex], because columns has no entry for the time column.
            for (columnIndex in visibleColumns) {
                val text = if (columnIndex == 0) {
                    row.timeText
                } else {
                    (logDocument.columns[columnIndex - 1] as LogColumn).formatValue(row.cells[columnIndex] as String)
                }
                val builder = a_2.b(0, 1, null)
                builder.a(text)
                // Highlight every case-insensitive match of the search query
                if (!viewport.searchQuery.isBlank()) {
                    var start = text.indexOf(viewport.searchQuery, ignoreCase = true)
                    while (start >= 0) {
                        builder.a(
                            L(
                                0L,
                                0L,
                                null,
                                null,
                                null,
                                null,
                                null,
                                0L,
                                null,
                                null,
                                null,
                                androidx.compose.e.h.o.a(DesktopTheme.borderColor, 0.35f, 0.0f, 0.0f, 0.0f, 14, null),
                                null,
                                null,
                                null,
                                null,
                                63487,
                                null,
                            ),
                            start,
                            start + viewport.searchQuery.length,
                        )
                        // Searching resumes after the previous match, so matches never overlap.
                        // For "aa" in "aaaa", the ranges 0..2 and 2..4 are marked.
                        start = text.indexOf(viewport.searchQuery, start + viewport.searchQuery.length, ignoreCase = true)
                    }
                }
                val highlighted = builder.b()
                // Without a stored width, the time column gets 120 and every other column 180.
                val fixedWidth = columnWidths[columnIndex] ?: if (columnIndex == 0) 120.0f else 180.0f
                at.a(
                    highlighted,
                    aa.a(aq.a(s_2.b_3, f.d(fixedWidth)), f.d(6.0f), 0.0f, 2, null),
                    DesktopTheme.onSurfaceColor,
                    null,
                    u.a(12),
                    null,
                    null,
                    null,
                    0L,
                    null,
                    null,
                    0L,
                    androidx.compose.e.x.f.s.a.b(),
                    false,
                    1,
                    0,
                    null,
                    null,
                    null,
                    composer,
                    24576,
                    24960,
                    503784,
                )
            }
            composer.h()
            o.a(composer)
            o.a(composer)
            composer.q()
            o.a(composer)
            o.a(composer)
            o.a(composer)
            composer.h()
            if (o.b()) {
                o.c()
            }
        } else {
            composer.n()
        }
    }
}
