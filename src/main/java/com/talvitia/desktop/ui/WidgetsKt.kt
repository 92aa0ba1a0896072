/*
 * Shared Compose widgets for the desktop screens, each taking its colours, font and shapes from
 * DesktopTheme rather than from parameters. Two scroll containers, one eager and one lazy, share a
 * private scrollbar: each stacks its content and the scrollbar in a Box, with the scrollbar
 * matched to the Box's size and aligned to the right edge, over a 10 dp gutter the content leaves
 * free. The scrollbar collapses to zero size when measured without a height bound.
 */
package com.talvitia.desktop.ui

import androidx.compose.foundation.ScrollbarStyle
import androidx.compose.foundation.VerticalScrollbar
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.rememberScrollbarAdapter
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.v2.ScrollbarAdapter
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.talvitia.desktop.theme.DesktopTheme

/**
 * RoundedCornerShape(50) means 50 percent corners, which turns the 10 dp square into a circle; the
 * Spacer has no content, only the fill.
 */
@Composable
fun StatusDot(color: Color) {
    Spacer(Modifier.size(10.dp).background(color, RoundedCornerShape(50)))
}

@Composable
fun SectionTitle(text: String) {
    // Fixed at 12 sp semibold in the theme's on-background colour; callers choose only the words.
    Text(
        text = text,
        color = DesktopTheme.onBackgroundColor,
        fontSize = 12.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun MonoText(text: String, size: Int, color: Color, weight: FontWeight = FontWeight.Normal) {
    // Size is read as plain sp, so 14 gives 14.sp; weight defaults to normal.
    Text(
        text = text,
        color = color,
        fontSize = size.sp,
        fontWeight = weight,
        fontFamily = DesktopTheme.fontFamily,
    )
}

@Composable
fun BetaBadge(modifier: Modifier = Modifier) {
    // The fill and border are the primary colour at 12 and 35 percent alpha, tinted versions of
    // the text colour. Background and border come before padding, so both enclose the padded text.
    Text(
        text = "BETA",
        modifier = modifier
            .background(DesktopTheme.primaryColor.copy(alpha = 0.12f), RoundedCornerShape(6.dp))
            .border(1.dp, DesktopTheme.primaryColor.copy(alpha = 0.35f), RoundedCornerShape(6.dp))
            .padding(horizontal = 6.dp, vertical = 1.dp),
        color = DesktopTheme.primaryColor,
        fontSize = 10.sp,
        fontWeight = FontWeight.Bold,
        letterSpacing = 0.8.sp,
        lineHeight = 12.sp,
    )
}

/**
 * A scrolling column with a thin scrollbar that brightens on hover. [modifier] sizes the whole
 * area; [contentPadding] applies inside the scrolled content, so a bottom padding scrolls with it.
 */
@Composable
fun SubtleScrollColumn(
    modifier: Modifier = Modifier,
    contentPadding: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: @Composable ColumnScope.() -> Unit,
) {
    // One scroll state drives both the column and the scrollbar adapter, which keeps the thumb in
    // step with the content.
    val scroll = rememberScrollState()
    Box(modifier) {
        // Padding placed after verticalScroll lies inside the scrolled area, so contentPadding
        // moves with the content, and the 10 dp end padding keeps it out from under the scrollbar.
        Column(
            Modifier.fillMaxWidth().verticalScroll(scroll).padding(end = 10.dp).then(contentPadding),
            verticalArrangement = verticalArrangement,
            content = content,
        )
        // Drawn after the column so it lies on top; matchParentSize takes the Box's size without
        // adding to it, so the column alone sizes the Box.
        SubtleScrollbar(rememberScrollbarAdapter(scroll), Modifier.matchParentSize())
    }
}

/** The lazy form of [SubtleScrollColumn], for long lists whose rows are composed on demand. */
@Composable
fun SubtleLazyColumn(
    modifier: Modifier = Modifier,
    verticalArrangement: Arrangement.Vertical = Arrangement.Top,
    content: LazyListScope.() -> Unit,
) {
    // The list state feeds both the list and the scrollbar adapter.
    val state = rememberLazyListState()
    Box(modifier) {
        LazyColumn(
            Modifier.fillMaxWidth().padding(end = 10.dp),
            state = state,
            verticalArrangement = verticalArrangement,
            content = content,
        )
        SubtleScrollbar(rememberScrollbarAdapter(state), Modifier.matchParentSize())
    }
}

// Sized by matchParentSize, so the scrollbar follows the content's height instead of setting it.
// Asked for its size with no height bound (a DropdownMenu measures by intrinsics), it takes none.
@Composable
private fun SubtleScrollbar(adapter: ScrollbarAdapter, modifier: Modifier) {
    // With an unbounded height it returns a 0 by 0 layout without measuring the child; otherwise
    // it measures the child with the incoming constraints and places it at the origin at its own
    // size.
    val unboundedTakesNone = Modifier.layout { measurable, constraints ->
        if (!constraints.hasBoundedHeight) return@layout layout(0, 0) {}
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) { placeable.place(0, 0) }
    }
    // CenterEnd pins the scrollbar to the right edge, inside the gutter both columns leave.
    Box(modifier.then(unboundedTakesNone), contentAlignment = Alignment.CenterEnd) {
        // The thumb is at least 24 dp tall and 6 dp wide; on hover it fades over 300 ms from 12 to
        // 35 percent alpha of the surface text colour.
        VerticalScrollbar(
            adapter,
            Modifier.fillMaxHeight(),
            style = ScrollbarStyle(
                minimalHeight = 24.dp,
                thickness = 6.dp,
                shape = RoundedCornerShape(3.dp),
                hoverDurationMillis = 300,
                unhoverColor = DesktopTheme.onSurfaceColor.copy(alpha = 0.12f),
                hoverColor = DesktopTheme.onSurfaceColor.copy(alpha = 0.35f),
            ),
        )
    }
}

/** A settings section: its controls stacked with even spacing below a panel header. */
@Composable
fun SectionColumn(content: @Composable ColumnScope.() -> Unit) {
    // 12 dp side and 8 dp vertical insets, with 6 dp between controls; spacedBy adds no gap before
    // the first or after the last.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        content = content,
    )
}

/** A small rounded counter, such as "2 / 5" beside a filtered list's title. */
@Composable
fun CountBadge(text: String) {
    // Padding after the background keeps the secondary-colour fill around the padded text.
    Text(
        text = text,
        modifier = Modifier
            .background(DesktopTheme.secondaryColor, RoundedCornerShape(8.dp))
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = DesktopTheme.onErrorColor,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

/** Outlined text-field colours for the account and report forms on the dark theme. */
@Composable
fun accountTextFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = DesktopTheme.onSurfaceColor,
    unfocusedTextColor = DesktopTheme.onSurfaceColor,
    disabledTextColor = DesktopTheme.disabledColor,
    focusedBorderColor = DesktopTheme.successColor,
    unfocusedBorderColor = DesktopTheme.secondaryVariantColor,
    disabledBorderColor = DesktopTheme.secondaryColor,
    focusedPlaceholderColor = DesktopTheme.disabledColor,
    unfocusedPlaceholderColor = DesktopTheme.disabledColor,
    cursorColor = DesktopTheme.successColor,
    focusedContainerColor = DesktopTheme.primaryVariantColor,
    unfocusedContainerColor = DesktopTheme.primaryVariantColor,
    disabledContainerColor = DesktopTheme.primaryVariantColor,
)
