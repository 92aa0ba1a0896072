package com.talvitia.desktop.ui

import androidx.compose.b.c_2
import androidx.compose.b.f.ak
import androidx.compose.b.f.aq
import androidx.compose.b.g.c
import androidx.compose.d.bS
import androidx.compose.d.n
import androidx.compose.d.o
import androidx.compose.e.e_2
import androidx.compose.e.m_2
import androidx.compose.e.s_2
import androidx.compose.e.y.f
import androidx.compose.e.y.u
import com.talvitia.desktop.diagnostics.TestStatus
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.NumberText
import com.talvitia.desktop.theme.DesktopTheme
import kotlin.Unit
import kotlin.jvm.functions.Function4

class DiagnosticTestItem(private val items: List<*>) : Function4<c, Int, n, Int, Unit> {
    /**
     * Renders one MonitorTestResult card: the identifiers and status on a row, then optional value
     * and raw-scale lines.
     */
    override fun invoke(it: c, index: Int, composer: n, changed: Int) {
        o.a(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // 4 or 2 is merged only when the caller's changed has neither bit 1 nor bit 2 set; the
        // 0x30 check below works the same way with 32 or 16.
        if ((changed and 6) == 0) dirty = dirty or (if (composer.b(it)) 4 else 2)
        if ((changed and 0x30) == 0) dirty = dirty or (if (composer.d(index)) 32 else 16)
        // 147 is 0x93 and 146 is 0x92, so this is false only when bits 1, 4 and 7 of dirty are set
        // and bit 0 is clear.
        if (composer.a((dirty and 147) != 146, dirty and 1)) {
            if (o.b()) o.a(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            // Every element of items must be a MonitorTestResult, or this cast throws
            // ClassCastException.
            val test = items[index] as com.talvitia.desktop.diagnostics.MonitorTestResult
            composer.b(149276111)
            o.a(composer, "CN(test)*115@8676L1143:DiagnosticSnapshotsPanel.kt#q5jc3y")
            // There is no else branch, so a new TestStatus constant needs its own text here before
            // this compiles.
            val status = when (test.status) {
                TestStatus.PASSED -> localize("В пределах", "Within limits")
                TestStatus.FAILED -> localize("Вне пределов", "Out of limits")
                TestStatus.UNAVAILABLE -> localize("Результат недоступен", "Result unavailable")
                TestStatus.UNKNOWN_SCALE -> localize("Шкала пока не расшифрована", "Scale not decoded yet")
                TestStatus.INVALID_LIMITS -> localize("Некорректные границы в ответе", "Invalid limits in the response")
            }
            // Only PASSED and FAILED get their own colour; the other three statuses share
            // borderColor.
            val color = when (test.status) {
                TestStatus.PASSED -> DesktopTheme.hintColor
                TestStatus.FAILED -> DesktopTheme.dividerColor
                else -> DesktopTheme.borderColor
            }
            val modifier = androidx.compose.b.f.aa.a(c_2.a(aq.a(s_2.b_3, 0F, 1, null), DesktopTheme.primaryVariantColor, androidx.compose.b.k.h.a(f.d(10))), f.d(14))
            val arrangement = androidx.compose.b.f.b.a.a(f.d(6))
            val centerVertically = e_2.a.m()
            o.a(composer, 1341605231, "CC(Column)N(modifier,verticalArrangement,horizontalAlignment,content)87@4443L61,88@4509L134:Column.kt#2w3rfo")
            // 48 shr 3 is 6, so the flags come to (0xe and 6) or (0x70 and 6) = 6.
            val it2 = androidx.compose.b.f.o.a(arrangement, centerVertically, composer, (0xe and (48 shr 3)) or (0x70 and (48 shr 3)))
            o.a(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
            val dirty2 = androidx.compose.d.i.c(composer, 0).hashCode()
            val provider2 = composer.t()
            val materialize = m_2.a(composer, modifier)
            val factory2 = androidx.compose.e.o.g.a.a()
            o.a(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp")
            if (composer.a() !is androidx.compose.d.c_2) androidx.compose.d.i.a()
            composer.o()
            if (composer.b()) composer.a(factory2) else composer.p()
            val dirty3 = bS.c(composer)
            bS.a(dirty3, it2, androidx.compose.e.o.g.a.e())
            bS.a(dirty3, provider2, androidx.compose.e.o.g.a.d())
            bS.a(dirty3, dirty2, androidx.compose.e.o.g.a.f())
            bS.a(dirty3, androidx.compose.e.o.g.a.g())
            bS.a(dirty3, materialize, androidx.compose.e.o.g.a.c())
            o.a(composer, 2093002350, "C89@4557L9:Column.kt#2w3rfo")
            o.a(composer, -2085736427, "C117@8875L290:DiagnosticSnapshotsPanel.kt#q5jc3y")
            val modifier2 = aq.a(s_2.b_3, 0F, 1, null)
            val arrangement2 = androidx.compose.b.f.b.a.a()
            val centerVertically2 = e_2.a.j()
            o.a(composer, 844473419, "CC(Row)N(modifier,horizontalArrangement,verticalAlignment,content)99@5125L58,100@5188L131:Row.kt#2w3rfo")
            // 6 shr 3 is 0, so both masks give 0 here.
            val it4 = ak.a(arrangement2, centerVertically2, composer, (0xe and (6 shr 3)) or (0x70 and (6 shr 3)))
            o.a(composer, -1159599143, "CC(Layout)N(content,modifier,measurePolicy)81@3355L27,84@3521L415:Layout.kt#80mrfh")
            val dirty4 = androidx.compose.d.i.c(composer, 0).hashCode()
            val provider4 = composer.t()
            val materialize2 = m_2.a(composer, modifier2)
            val factory4 = androidx.compose.e.o.g.a.a()
            o.a(composer, -553112988, "CC(ReusableComposeNode)N(factory,update,content)410@16216L9:Composables.kt#9igjgp")
            if (composer.a() !is androidx.compose.d.c_2) androidx.compose.d.i.a()
            composer.o()
            if (composer.b()) composer.a(factory4) else composer.p()
            val dirty5 = bS.c(composer)
            bS.a(dirty5, it4, androidx.compose.e.o.g.a.e())
            bS.a(dirty5, provider4, androidx.compose.e.o.g.a.d())
            bS.a(dirty5, dirty4, androidx.compose.e.o.g.a.f())
            bS.a(dirty5, androidx.compose.e.o.g.a.g())
            bS.a(dirty5, materialize2, androidx.compose.e.o.g.a.c())
            o.a(composer, 1456264949, "C101@5233L9:Row.kt#2w3rfo")
            val rowScope = androidx.compose.b.f.an.a
            o.a(composer, -1087502810, "C118@8934L132,119@9095L44:DiagnosticSnapshotsPanel.kt#q5jc3y")
            // ecu, monitorId and testId must be integral for %X, and a monitorId of 10 prints as
            // 0A.
            val text = String.format("ECU %X · MID %02X · TID %02X", *arrayOf(test.ecu, test.monitorId, test.testId))
            val color2 = DesktopTheme.onSurfaceColor
            val modifier4 = androidx.compose.b.f.am.a(rowScope, s_2.b_3, 1F, false, 2, null)
            androidx.compose.material3.at.a(text, modifier4, color2, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262136)
            androidx.compose.material3.at.a(status, null, color, null, u.a(12), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 24576, 0, 262122)
            o.a(composer)
            o.a(composer)
            composer.q()
            o.a(composer)
            o.a(composer)
            o.a(composer)
            // The value line appears only when value is non-null, while the status text shows
            // either way.
            if (test.value != null) {
                composer.b(-1868386908)
                o.a(composer, "121@9214L304")
                // Both languages share the same number and unit text; only the word before the
                // limits differs.
                val prefix = localize("""${NumberText.formatOneDecimal(test.value)} ${test.unit} · границы """, """${NumberText.formatOneDecimal(test.value)} ${test.unit} · limits """)
                // A null minimum or maximum prints as "—", so a missing lower bound reads "— … "
                // followed by the formatted maximum.
                androidx.compose.material3.at.a(prefix + (test.minimum?.let { NumberText.formatOneDecimal(it) } ?: "—") + " … " + (test.maximum?.let { NumberText.formatOneDecimal(it) } ?: "—"), null, DesktopTheme.onErrorColor, null, 0L, null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 0, 0, 262138)
                composer.h()
            } else {
                composer.b(-2085127154)
                composer.h()
            }
            // The raw scale line shows only for UNKNOWN_SCALE and INVALID_LIMITS, the two statuses
            // whose text points at the scale or the limits.
            if (test.status == TestStatus.UNKNOWN_SCALE || test.status == TestStatus.INVALID_LIMITS) {
                composer.b(-1868372369)
                o.a(composer, "124@9674L123")
                // scaleId must be integral for %02X, so 5 prints as 05; raw goes through %s, so a
                // null raw prints as "null".
                val s2 = String.format(localize("Шкала %02X · %s", "Scale %02X · %s"), *arrayOf(test.scaleId, test.raw))
                androidx.compose.material3.at.a(s2, null, DesktopTheme.disabledColor, null, u.a(11), null, null, null, 0L, null, null, 0L, 0, false, 0, 0, null, null, composer, 24576, 0, 262122)
                composer.h()
            } else {
                composer.b(-2084850386)
                composer.h()
            }
            o.a(composer)
            o.a(composer)
            composer.q()
            o.a(composer)
            o.a(composer)
            o.a(composer)
            composer.h()
            if (o.b()) o.c()
        } else {
            composer.n()
        }
    }
}
