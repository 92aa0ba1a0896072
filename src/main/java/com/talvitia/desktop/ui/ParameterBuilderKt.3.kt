package com.talvitia.desktop.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.theme.DesktopTheme

// Row for one builder item: a check box, the item's title and subtitle, and an
// optional live value on the right. Dense rows put title and subtitle on one line.
@Composable
private fun ItemRow(
    modifier: Modifier,
    item: BuilderItem,
    on: Boolean,
    enabled: Boolean,
    live: String?,
    dense: Boolean,
    onClick: () -> Unit
) {
    // Fill and border share one shape so the outline follows the rounded fill exactly.
    val shape = RoundedCornerShape(10.dp)
    // The selected flag reports the checked state to accessibility. When not enabled, clicks are
    // ignored but the row is still drawn.
    Row(
        modifier = modifier
            .heightIn(min = if (dense) 38.dp else 48.dp)
            .background(
                if (on) {
                    DesktopTheme.onPrimaryColor.copy(alpha = 0.1f)
                } else {
                    DesktopTheme.primaryVariantColor
                },
                shape
            )
            .border(
                1.dp,
                if (on) {
                    // A checked row gets a faint tint and a stronger outline in the same color,
                    // 0.1 versus 0.65 alpha.
                    DesktopTheme.onPrimaryColor.copy(alpha = 0.65f)
                } else {
                    DesktopTheme.secondaryVariantColor
                },
                shape
            )
            .semantics { selected = on }
            .clickable(
                enabled = enabled,
                role = androidx.compose.e.t.h.a.b(),
                onClick = onClick
            )
            .padding(horizontal = 12.dp, vertical = if (dense) 4.dp else 6.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = androidx.compose.e.e_2.a.k()
    ) {
        Box(
            modifier = Modifier
                .size(18.dp)
                .background(
                    if (on) DesktopTheme.onPrimaryColor.copy(alpha = 0.18f) else androidx.compose.e.h.o.a.e(),
                    RoundedCornerShape(5.dp)
                )
                .border(
                    1.dp,
                    if (on) DesktopTheme.onPrimaryColor else DesktopTheme.disabledColor,
                    RoundedCornerShape(5.dp)
                ),
            contentAlignment = androidx.compose.e.e_2.a.e()
        ) {
            // An unchecked box stays empty and shows only its outline.
            if (on) {
                Text(
                    text = "\u2713",
                    color = DesktopTheme.onPrimaryColor,
                    fontSize = 13.sp,
                    fontWeight = androidx.compose.e.x.a.u.a.f()
                )
            }
        }
        // A blank subtitle is treated as missing
        val subtitle = item.subtitle?.takeIf { !it.isBlank() }
        // Dense mode keeps the title on one unwrapped line with at least 96dp, so a long subtitle
        // shrinks before the title does.
        if (dense) {
            Text(
                text = item.title,
                modifier = Modifier.widthIn(min = 96.dp),
                color = if (enabled) DesktopTheme.onSurfaceColor else DesktopTheme.disabledColor,
                fontSize = 13.sp,
                fontWeight = androidx.compose.e.x.a.u.a.e(),
                softWrap = false,
                maxLines = 1
            )
            // An empty string still fills the weighted slot when there is no subtitle, so the live
            // value stays pinned to the right edge and dense rows line up.
            Text(
                text = subtitle ?: "",
                modifier = Modifier.weight(1f),
                color = DesktopTheme.secondaryColor,
                fontSize = 12.sp,
                overflow = androidx.compose.e.x.f.s.a.b(),
                maxLines = 1
            )
        } else {
            // Weight 1 lets the text column take the spare width, which pushes any live value to
            // the far right.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = item.title,
                    color = if (enabled) DesktopTheme.onSurfaceColor else DesktopTheme.disabledColor,
                    fontSize = 13.sp,
                    fontWeight = androidx.compose.e.x.a.u.a.d(),
                    lineHeight = 16.sp,
                    overflow = androidx.compose.e.x.f.s.a.b(),
                    maxLines = 2
                )
                subtitle?.let {
                    Text(
                        text = it,
                        color = DesktopTheme.secondaryColor,
                        fontSize = 11.sp,
                        lineHeight = 14.sp,
                        overflow = androidx.compose.e.x.f.s.a.b(),
                        maxLines = 1
                    )
                }
            }
        }
        // The live value appears only when non-null and turns to the disabled color with the row.
        live?.let {
            Text(
                text = it,
                color = if (enabled) item.color else DesktopTheme.disabledColor,
                fontSize = 13.sp,
                fontWeight = androidx.compose.e.x.a.u.a.e(),
                maxLines = 1,
                style = tabularNumStyle()
            )
        }
    }
}
