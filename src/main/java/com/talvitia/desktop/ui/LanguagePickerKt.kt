/*
 * Shows a blocking dialog that lists every Language constant as a radio-style row and persists the
 * chosen language. LanguagePicker keeps the pending choice in remembered state and passes each row
 * its selected flag and a click handler; LanguageOption only draws the row and reports clicks. A
 * row click already applies the language through LanguageManager. Continue applies it again and
 * writes its code into SettingsStore. Nothing here hides the dialog, so it stays on screen for as
 * long as the caller keeps composing it.
 */
package com.talvitia.desktop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.border
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.talvitia.desktop.locale.Language
import com.talvitia.desktop.locale.LanguageManager
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.settings.SettingsStore
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Mandatory language-selection dialog.
 *
 * The dialog cannot be dismissed by back press or by clicking outside;
 * the choice is confirmed with the button at the bottom, which applies the
 * language and stores its code in the settings.
 */
@Composable
fun LanguagePicker(settings: SettingsStore) {
    // Starts from the language already active, so pressing Continue without touching a row
    // confirms and saves that language; remember keeps the pick across recompositions.
    var selected by remember { mutableStateOf(LanguageManager.getLanguage()) }

    // The empty onDismissRequest together with both DialogProperties flags set to false is what
    // makes the dialog impossible to dismiss; Continue is the only way out.
    AlertDialog(
        onDismissRequest = { /* mandatory - no-op */ },
        confirmButton = {
            PowerButton(
                title = localize("Продолжить", "Continue"),
                primary = true,
                onClick = {
                    LanguageManager.setLanguage(selected)
                    settings.update { it.copy(language = selected.code) }
                },
            )
        },
        title = {
            Text(text = localize("Выберите язык", "Choose language"))
        },
        text = {
            Column(
                modifier = Modifier.widthIn(min = 360.dp, max = 420.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Draws one row per enum constant, in declaration order; adding a constant to
                // Language adds a row here without further changes.
                Language.entries.forEach { lang ->
                    LanguageOption(
                        language = lang,
                        selected = lang == selected,
                        onClick = {
                            selected = lang
                            LanguageManager.setLanguage(lang)
                        },
                    )
                }

                // Hint below the options.
                Text(
                    text = localize(
                        ru = "Язык можно сменить позже в настройках.",
                        en = "You can change it later in Settings.",
                    ),
                    modifier = Modifier.padding(top = 4.dp),
                    color = DesktopTheme.disabledColor,
                    fontSize = 12.sp,
                )
            }
        },
        containerColor = DesktopTheme.primaryVariantColor,
        titleContentColor = DesktopTheme.onSurfaceColor,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}

// Selectable row for one language: the selected one gets an accent border, a tinted background and a filled radio dot.
@Composable
private fun LanguageOption(
    language: Language,
    selected: Boolean,
    onClick: () -> Unit,
) {
    // One shape object is shared by the background and the border so the fill and the outline
    // round their corners identically.
    val shape = RoundedCornerShape(10.dp)
    // Modifier order matters: background, border and clickable come before padding, so the tint,
    // the outline and the click target cover the whole 52dp row, not just the padded content.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp)
            .background(
                if (selected) DesktopTheme.dividerColor.copy(alpha = 0.12f)
                else DesktopTheme.surfaceColor,
                shape,
            )
            .border(
                width = 1.dp,
                color = if (selected) DesktopTheme.dividerColor
                        else DesktopTheme.secondaryVariantColor,
                shape = shape,
            )
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // -- Radio indicator
        Box(
            modifier = Modifier
                .size(18.dp)
                .border(
                    2.dp,
                    if (selected) DesktopTheme.dividerColor
                    else DesktopTheme.onErrorColor,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center,
        ) {
            // An 8dp filled dot is centred inside the 18dp ring, whose 2dp border leaves a gap
            // around the dot.
            if (selected) {
                Box(
                    modifier = Modifier
                        .size(8.dp)
                        .background(DesktopTheme.dividerColor, CircleShape),
                )
            }
        }

        // weight(1f) makes the title take all remaining width, which pushes the code label to the
        // right edge.
        Text(
            text = language.title,
            modifier = Modifier.weight(1f),
            color = DesktopTheme.onSurfaceColor,
            fontSize = 15.sp,
            fontWeight = FontWeight.Normal,
        )

        // Shows the language code in upper case, so a code of "en" would be displayed as "EN".
        Text(
            text = language.code.uppercase(),
            color = DesktopTheme.disabledColor,
            fontSize = 12.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}
