/*
 * Draws one card in a lazy list of monitor test results, using an untyped list whose entries must
 * be MonitorTestResult. The test status sets both a localized label and a theme color. A header
 * row shows ECU, MID and TID in hex next to that label. Below it, optional lines show the measured
 * value against its limits and, for undecoded scales or invalid limits, the scale id and raw data.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.diagnostics.MonitorTestResult
import com.talvitia.desktop.diagnostics.TestStatus
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.NumberText
import com.talvitia.desktop.theme.DesktopTheme

class DiagnosticTestItem(private val items: List<*>) {
    @Composable
    operator fun invoke(it: LazyItemScope, index: Int) {
        // The cast is unchecked, so an entry of another type throws ClassCastException, and an
        // index outside the list throws.
        val test = items[index] as MonitorTestResult
        val status = when (test.status) {
            TestStatus.PASSED -> localize("В пределах", "Within limits")
            TestStatus.FAILED -> localize("Вне пределов", "Out of limits")
            TestStatus.UNAVAILABLE -> localize("Результат недоступен", "Result unavailable")
            TestStatus.UNKNOWN_SCALE -> localize("Шкала пока не расшифрована", "Scale not decoded yet")
            TestStatus.INVALID_LIMITS -> localize("Некорректные границы в ответе", "Invalid limits in the response")
        }
        // Passed uses the hint color and failed uses the divider color; unavailable, unknown-scale
        // and invalid-limits share the border color.
        val color = when (test.status) {
            TestStatus.PASSED -> DesktopTheme.hintColor
            TestStatus.FAILED -> DesktopTheme.dividerColor
            else -> DesktopTheme.borderColor
        }
        Column(
            Modifier.fillMaxWidth().background(DesktopTheme.primaryVariantColor, RoundedCornerShape(10.dp)).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // ecu, mid and tid must be integral for %X, and a mid of 10 prints as 0A.
                val text = String.format("ECU %X · MID %02X · TID %02X", *arrayOf<Any>(test.ecu, test.mid, test.tid))
                // A weight of 1 lets the identifier text take the remaining width and pushes the
                // status label to the end of the row.
                Text(text, Modifier.weight(1f), color = DesktopTheme.onSurfaceColor)
                Text(status, color = color, fontSize = 12.sp)
            }
            if (test.value != null) {
                val prefix = localize("""${NumberText.formatOneDecimal(test.value)} ${test.unit} · границы """, """${NumberText.formatOneDecimal(test.value)} ${test.unit} · limits """)
                // A missing minimum or maximum prints as a dash, so a test with no minimum shows
                // "— … " followed by the formatted maximum after the prefix.
                Text(prefix + (test.minimum?.let { NumberText.formatOneDecimal(it) } ?: "—") + " … " + (test.maximum?.let { NumberText.formatOneDecimal(it) } ?: "—"), color = DesktopTheme.onErrorColor)
            }
            if (test.status == TestStatus.UNKNOWN_SCALE || test.status == TestStatus.INVALID_LIMITS) {
                // The format string is itself localized; scaleId must be integral for %02X, while
                // raw is printed through %s.
                val s2 = String.format(localize("Шкала %02X · %s", "Scale %02X · %s"), *arrayOf<Any>(test.scaleId, test.raw))
                Text(s2, color = DesktopTheme.disabledColor, fontSize = 11.sp)
            }
        }
    }
}
