/*
 * Shows one card's settings as a modal dialog with two views: a summary with a reset, and an alert
 * editor, chosen by a local flag. No settings are held here. Every edit goes to onChange as a
 * function from the caller's current settings to new ones, so the caller applies it to whatever it
 * holds at that moment. Alert edits go through changeAlert, and each threshold row keeps its own
 * text so unfinished input stays visible.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.talvitia.desktop.cache.CardAlert
import com.talvitia.desktop.cache.CardBound
import com.talvitia.desktop.cache.LiveCardSettings
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.session.NumberText
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Settings of one card ([target]): its alert (upper and lower thresholds, sound), set up on a
 * second view, and a reset to the defaults. Every change goes through [onChange] at once.
 */
@Composable
fun CardSettingsPanel(
    target: CardTarget,
    title: String,
    settings: LiveCardSettings,
    onChange: ((LiveCardSettings) -> LiveCardSettings) -> Unit,
    onClose: () -> Unit,
) {
    // Keyed on target, so the flag starts false again whenever the dialog is shown for a different
    // card.
    var alertView by remember(target) { mutableStateOf(false) }
    // Used for display only: settings without an alert show the defaults of CardAlert().
    val alert = settings.alert ?: CardAlert()
    // Works on it, the settings the caller passes when it applies the change, not on alert above,
    // so the edit lands on the latest stored alert. A null alert is first replaced by CardAlert(),
    // so the first edit creates one.
    fun changeAlert(change: (CardAlert) -> CardAlert) = onChange { it.copy(alert = change(it.alert ?: CardAlert())) }
    Dialog(onDismissRequest = onClose) {
        Surface(shape = RoundedCornerShape(16.dp), color = DesktopTheme.surfaceColor) {
            Column(Modifier.width(400.dp).padding(18.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Back leaves the alert view first, then the panel.
                    TextButton(onClick = { if (alertView) alertView = false else onClose() }, content = ComposableSingletonsCardSettingsPanel.backArrowText)
                    Text(title, color = DesktopTheme.onSurfaceColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
                }
                if (!alertView) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(localize("Тревога: ", "Alert: ") + alertSummary(alert), Modifier.weight(1f), color = DesktopTheme.onSurfaceColor, fontSize = 13.sp)
                        TextButton(onClick = { alertView = true }, content = ComposableSingletonsCardSettingsPanel.setUpButtonText)
                    }
                    // Replaces the whole settings with LiveCardSettings.DEFAULT, alert included;
                    // the dialog stays open on the summary view.
                    Button(
                        onClick = { onChange { LiveCardSettings.DEFAULT } },
                        colors = ButtonDefaults.buttonColors(containerColor = DesktopTheme.secondaryColor),
                        content = ComposableSingletonsCardSettingsPanel.resetCardButtonText,
                    )
                } else {
                    CheckRow(localize("Тревога включена", "Alert on"), alert.enabled) { on -> changeAlert { it.copy(enabled = on) } }
                    BoundRow(localize("Выше", "Above"), alert.above) { bound -> changeAlert { it.copy(above = bound) } }
                    BoundRow(localize("Ниже", "Below"), alert.below) { bound -> changeAlert { it.copy(below = bound) } }
                    CheckRow(localize("Звук", "Sound"), alert.sound) { on -> changeAlert { it.copy(sound = on) } }
                }
            }
        }
    }
}

/**
 * Lists the bounds that are on; with above on and below off, it gives ▲ and the above value
 * formatted to one decimal. A disabled alert, or one with both bounds off, reads off.
 */
private fun alertSummary(alert: CardAlert): String =
    listOfNotNull(
        alert.above.takeIf { it.on }?.let { "▲ ${NumberText.formatOneDecimal(it.value)}" },
        alert.below.takeIf { it.on }?.let { "▼ ${NumberText.formatOneDecimal(it.value)}" },
    ).joinToString(" ").takeIf { alert.enabled && it.isNotEmpty() } ?: localize("выкл.", "off")

@Composable
private fun CheckRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The box shows checked exactly as passed in, so a click takes effect only when onChange
        // leads to new settings.
        Checkbox(checked, onChange)
        Text(label, color = DesktopTheme.onSurfaceColor, fontSize = 13.sp)
    }
}

// A bound's switch and threshold; text that is no number leaves the threshold as it was.
@Composable
private fun BoundRow(label: String, bound: CardBound, onChange: (CardBound) -> Unit) {
    // Seeded once from bound.value and then owned by the field; a later change of bound.value does
    // not rewrite it while the row stays composed.
    var text by remember { mutableStateOf(NumberText.formatOneDecimal(bound.value)) }
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        CheckRow(label, bound.on) { onChange(bound.copy(on = it)) }
        // Each keystroke updates text, but onChange only gets text that parses once commas become
        // dots. For example, 12,5 sends 12.5, while an empty or non-numeric text keeps the stored
        // threshold.
        OutlinedTextField(
            value = text,
            onValueChange = { value ->
                text = value
                value.replace(',', '.').toDoubleOrNull()?.let { onChange(bound.copy(value = it)) }
            },
            modifier = Modifier.width(140.dp),
            singleLine = true,
            colors = accountTextFieldColors(),
        )
    }
}
