/*
 * Draws one selectable row for a column of a LogDocument: a check box, the column name, and its
 * unit. The fill, border and check mark follow the selected flag. A click builds a new selection
 * set from selectedIds and passes it, with doc, to viewport.selectItems. The row keeps no state of
 * its own, so its new look appears only once the caller passes an updated selected flag.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.talvitia.desktop.log.LogDocument
import com.talvitia.desktop.theme.DesktopTheme

@Composable
internal fun ProfileSelectRow(
    selected: Boolean,
    shape: RoundedCornerShape,
    viewport: ViewportState,
    doc: LogDocument,
    selectedIds: Set<Int>,
    index: Int,
) {
    // Background and border come before padding, so they cover the whole 38dp row. Clickable also
    // comes before padding, so the padded edge responds to clicks as well.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(38.dp)
            .background(
                color = if (selected) DesktopTheme.onPrimaryColor.copy(alpha = 0.1f) else DesktopTheme.surfaceColor,
                shape = shape,
            )
            .border(
                width = 1.dp,
                color = if (selected) DesktopTheme.onPrimaryColor.copy(alpha = 0.65f) else DesktopTheme.secondaryColor,
                shape = shape,
            )
            .clickable {
                // Toggle this column in the selection
                viewport.selectItems(
                    doc = doc,
                    selected = if (selected) selectedIds - index else selectedIds + index,
                )
            }
            .padding(horizontal = 6.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An 18dp square acting as the check box: tinted fill and a primary border when selected,
        // transparent with a disabled-colour border otherwise.
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(
                    color = if (selected) DesktopTheme.onPrimaryColor.copy(alpha = 0.18f) else Color.Transparent,
                    shape = RoundedCornerShape(4.dp),
                )
                .border(
                    width = 1.dp,
                    color = if (selected) DesktopTheme.onPrimaryColor else DesktopTheme.disabledColor,
                    shape = RoundedCornerShape(4.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) {
                Text(
                    text = "✓",
                    color = DesktopTheme.onPrimaryColor,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        // Weight 1 gives this row the width left over after the check box.
        Row(
            modifier = Modifier.weight(1f),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 lets the unit keep its natural width while a long name is cut to one
            // ellipsized line. The colour wraps through palette by index; for example, with 8
            // colours, index 10 takes entry 2.
            Text(
                text = doc.cols[index].name,
                modifier = Modifier.weight(1f),
                color = palette[index % palette.size],
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.bodyMedium,
            )
            // A null unit shows as empty text.
            Text(
                text = doc.cols[index].unit ?: "",
                color = DesktopTheme.onErrorColor,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
