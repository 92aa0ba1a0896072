/*
 * Renders a rounded card describing one column of a LogDocument: its name and unit, and, for a
 * column flagged experimental, a localized note followed by its route and source on separate
 * lines.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.locale.localize
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.theme.DesktopTheme

/**
 * Card describing column index of doc. Index must lie within doc.columns, or the lookup throws.
 */
@Composable
internal fun LogItemContent(
    doc: LogDocument,
    index: Int,
) {
    Surface(
        shape = RoundedCornerShape(6.dp),
        color = DesktopTheme.primaryVariantColor,
    ) {
        // Null unit, route and source become empty strings, so a column without a unit still ends
        // in a trailing space, and an experimental one without route or source leaves blank lines.
        Text(
            text = "${doc.columns[index].name} ${doc.columns[index].unit ?: ""}" +
                    if (doc.columns[index].experimental) localize(
                        "\nЭкспериментальный профиль\n${doc.columns[index].route ?: ""}\n${doc.columns[index].source ?: ""}",
                        "\nExperimental profile\n${doc.columns[index].route ?: ""}\n${doc.columns[index].source ?: ""}",
                    )
                    else "",
            modifier = Modifier
                .widthIn(max = 480.dp)
                .padding(8.dp),
            color = DesktopTheme.onSurfaceColor,
        )
    }
}
