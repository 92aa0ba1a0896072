/*
 * Draws one row of a lazy list of frozen diagnostic values, taking the entry at the given index
 * from an untyped list that must hold FrozenValue objects.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.talvitia.desktop.diagnostics.FrozenValue
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.NumberText

// Элемент списка снимков: строка с именем параметра, значением и PID.
class DiagnosticSnapshotItem(private val items: List<*>) {
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        val field = items[index] as FrozenValue
        val name = field.name
        // A state text is shown first if present; otherwise the value with one decimal and its
        // unit; otherwise a localized no-valid-value text.
        val s = field.state ?: (field.value?.let { """${NumberText.formatOneDecimal(it)} ${field.unit}""" }) ?: localize("Нет достоверного значения", "No valid value")
        drawSnapshotValue(name, s, "PID " + field.pid)
    }
}
