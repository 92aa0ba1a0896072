package com.talvitia.desktop.ui

import androidx.compose.b.g.c
import androidx.compose.d.n
import androidx.compose.d.o
import com.talvitia.desktop.diagnostics.FrozenValue
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.NumberText
import kotlin.Unit
import kotlin.jvm.functions.Function4

// Элемент списка снимков: строка с именем параметра, значением и PID.
class DiagnosticSnapshotItem(private val items: List<*>) : Function4<c, Int, n, Int, Unit> {
    override fun invoke(it: c, index: Int, composer: n, changed: Int) {
        o.a(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) dirty = dirty or (if (composer.b(it)) 4 else 2)
        if ((changed and 0x30) == 0) dirty = dirty or (if (composer.d(index)) 32 else 16)
        // This is false only when dirty and 0x93 equals 0x92.
        if (composer.a((dirty and 147) != 146, dirty and 1)) {
            if (o.b()) o.a(802480018, dirty, -1, "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)")
            // Throws ClassCastException if the element at this index is not a FrozenValue.
            val field = items[index] as FrozenValue
            composer.b(-1486416523)
            o.a(composer, "CN(field)*92@6554L208:DiagnosticSnapshotsPanel.kt#q5jc3y")
            val name = field.name
            // State text wins first, then the value with one decimal and its unit; the localized
            // no-valid-value text shows only when both are null.
            val s = field.state ?: (field.value?.let { """${NumberText.formatOneDecimal(it)} ${field.unit}""" }) ?: localize("Нет достоверного значения", "No valid value")
            snapshotValue(name, s, "PID " + field.pid, composer, 0)
            composer.h()
            if (o.b()) o.c()
        } else {
            composer.n()
        }
    }
}
